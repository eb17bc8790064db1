/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, while
 * a bound AudioCacheService handles downloads and cache state. The playlist is either built
 * directly from resource arrays in onCreate or loaded and expanded by the
 * Radio77679_PlaylistManager service, whose local broadcasts PlaylistManagerReceiver turns into
 * the playlist field and passes on to the audio service. onStart binds both services and registers
 * the receivers, and onStop saves, unbinds and unregisters, so service calls in between check
 * audioService and audioCacheService for null. Setting a track as a sound goes through a
 * write-settings step and then a storage-permission step, carried across system screens by
 * pendingRequestCode and pendingItemIndex. Track details use two managed dialogs: preparing the
 * progress dialog starts a lookup task, and its result fills the trackInfo fields and shows the
 * info dialog.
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

/**
 * An activity representing a list of Radio77679 tracks.
 */
public class Radio77679 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Managed dialog ids for showDialog and removeDialog, which onCreateDialog and onPrepareDialog
	 * switch on. GETTING_TRACK_INFO_DIALOG is the progress dialog whose preparation starts the
	 * lookup, and TRACK_INFO_DIALOG shows the result.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GETTING_TRACK_INFO_DIALOG = 3;
	/**
	 * Request code for the system write-settings screen started by requestWriteSettingsPermission,
	 * matched in onActivityResult. The storage permission requests use the codes 1 to 3 instead,
	 * and those arrive in onRequestPermissionsResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	private static boolean enabledByDefault = true;

	/**
	 * Static, so every instance of the activity shares one checker; isParentReachable asks it
	 * about this activity with the "material" argument.
	 */
	static private MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * serviceBound turns true in onServiceConnected, and serviceBinding turns true as soon as
	 * bindService is called. onStart binds only when both are false, so a bind still in progress
	 * is not repeated, and playTrack binds whenever serviceBound is false. onStop unbinds when
	 * either flag is true and then clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	/**
	 * cacheBound follows the cache connection callbacks. cacheBindRequested holds what bindService
	 * returned in onStart; onStop unbinds only when it is true and then resets it, so the next
	 * onStart binds again.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private AudioCacheService audioCacheService;
	/**
	 * The list this activity shows and plays. It is null until onCreate builds it or a
	 * PlaylistManager broadcast delivers it, so each use checks for null. onServiceConnected may
	 * replace it with the service's own matching instance so that both share one object.
	 */
	private Playlist playlist;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	/**
	 * These flags decide which context menu entries onCreateContextMenu adds and whether
	 * onContextItemSelected acts on them. With these initial values, Share is the only one of the
	 * four that is offered, beside the track info entry that is added for any non-null item.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * Set in onStart from PodcastPreferences.getPlayerType on each start.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	private Toast toast = null;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Hold the request code (1 ringtone, 2 notification, 3 alarm) and the list position of a
	 * set-as-sound request while a dialog, permission prompt or settings screen is open. -1 in
	 * either field means nothing is pending, and onActivityResult resumes only when both are set.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;

	/**
	 * -1 until onCreate fills it from AppUtils.getAppNameResId. It is later passed to
	 * AppUtils.getAppName to build the fallback share text.
	 */
	int themeColor = -1;

	private TextView trackTitleView;

	private LocalBroadcastManager broadcastManager;


	/**
	 * autoPlayPending is set on a fresh launch that did not come from a notification, and then
	 * starts track 0. autoPlayTrack is the "AutoPlayTrack" intent extra, -1 when absent, and it
	 * takes priority over the pending flag. Whichever of refreshPlaylistView and
	 * onServiceConnected first has both a playlist and a bound service consumes and clears them.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;

	private TextView timeCurrentView;
	private SeekBar seekBar;
	/**
	 * Flipped by the blinker on each run, so the current-time view alternates between visible and
	 * invisible while playback is paused.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables that lookup callbacks post to it
	 * run where dialogs may be shown.
	 */
	private final Handler handler = new Handler();
	/**
	 * True when showRefreshProgress ran before the options menu existed. onCreateOptionsMenu
	 * replays it once refreshItem is found, and it is saved across recreation as
	 * StartProgressWhenActionReady.
	 */
	private boolean refreshPending;
	/**
	 * Compared against a stream uri by isNewHtml; saved and restored with the instance state under
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * Whether the refresh menu item is kept; onCreateOptionsMenu removes the item when this is
	 * false. onCreate sets it from whether the playlist is expandable.
	 */
	private boolean showRefreshAction;
	/**
	 * True while the track info dialog is up. It is set before showDialog(TRACK_INFO_DIALOG),
	 * cleared by the dialog's OK button or by cancelling, and saved so that a recreated activity
	 * knows the dialog was open.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * trackInfoItem is the item whose details are being fetched, and infoTask is the running
	 * lookup. Both are cleared when a result arrives, on failure and on cancel. trackInfoItem is
	 * also saved with the instance state as GettingTrackInfo.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask infoTask;
	private CacheSession downloadTask;
	private CacheUpdateTask cacheTask;
	/**
	 * Read from the default display in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Colors applied to the control buttons and texts. They start as a partly transparent white
	 * and are replaced by applyToolbarColor, which also derives accentColor from the toolbar
	 * theme.
	 */
	private int textColor = 0xDFFFFFFF;
	private int toolbarColor;
	private int accentColor = 0xDFFFFFFF;

	/**
	 * Texts shown by the track info dialog, plus its scroll offset. showTrackInfo or the lookup
	 * callback fills them and prepareTrackInfoDialog reads them. onSaveInstanceState and onCreate
	 * carry them across recreation, so the dialog can be rebuilt without a new lookup.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
	 * as StatusText and reapplied in onCreate, and the Stopped handling compares it with the
	 * no_track text.
	 */
	private String statusText;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingConfig;
	/**
	 * The refresh menu item; null before the menu is created or when refresh is hidden.
	 * showRefreshProgress and hideRefreshProgress check it before use.
	 */
	private MenuItem refreshItem;
	private boolean shareMenuVisible = true;
	/**
	 * True when the PlaylistManager must expand the track resources, rather than the playlist
	 * being built in place. It gates saving in onStop and reloading in onRestart, and is saved as
	 * PlaylistIsExpandable.
	 */
	private boolean playlistExpandable;

	/**
	 * Builds the share text. For example, title "T", album "A", artist "B" and year "Y" give "T
	 * (A, B, Y)"; with no album the result is "T (B, Y)"; with only a year it is "T (Y)". A
	 * shareable item then gets a space plus its uri appended. With no title, the uri alone is
	 * used. A non-empty result goes through the listening_to string.
	 */
	private String buildListeningText(AudioItem item) {
		String listening = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					String details = title + " (";
					// Without an album the order is artist then year, so title "T" with only
					// artist "B" gives "T (B)".
					if (!hasAlbum) {
						if (hasArtist) {
							details = details + artist;
							if (hasYear) {
								details = details + ", " + year;
							}
						} else {
							if (hasYear)
								details = details + year;
						}
					} else {
						details = details + album;
						if (hasArtist) {
							details = details + ", " + artist;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} // END else (Have album) ...
					details = details + ")";
					title = details;
				} // END if (Have some useful 'extra' information) ...
				// Only remote items get the uri appended. For example, "T (B)" for a remote item
				// with uri U becomes "T (B) U".
				if (item.isRemote()) {
					// Append the stream Uri...
					if (title.length() > 0) {
						title = title + " ";
					}
					title = title + item.uri;
				}
				listening = title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					listening = item.uri;
				}
			}
		}
		// Only non-empty text is wrapped in listening_to, so a null item, or one with neither
		// title nor uri, gives "". Both callers then fall back to the app name.
		listening = listening.length() > 0 ? getString(R.string.listening_to, listening) : "";
		return listening;
	}

	/*
	 * Requests permission to write external storage before setting the track as ringtone, notification or alarm sound...
	 */
	private void setAsRingtoneWithPermission(int permissionRequestCode, int position) {
		// pendingRequestCode (1 ringtone, 2 notification, 3 alarm) and pendingItemIndex, which
		// holds the list position, are kept so the flow can resume after the system dialog or
		// settings screen returns. Every end of the flow resets both to -1.
		pendingRequestCode = permissionRequestCode;
		pendingItemIndex = position;
		// Only storage permission is checked here. Both callers, onContextItemSelected and
		// onActivityResult, reach this method only after canWriteSettings has returned true.
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// When the system advises showing a rationale, the request waits for the user's choice
			// in a dialog; otherwise the system prompt is requested directly. Either way the
			// answer comes back to onRequestPermissionsResult under the same code, which maps it
			// to the sound type.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The user earlier said "no". Display an explanation...
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingItemIndex = -1;
										break;

									case DialogInterface.BUTTON_POSITIVE:
										// The listener reads the pending field, which still holds
										// permissionRequestCode unless a later request has
										// replaced it.
										ActivityCompat.requestPermissions(Radio77679.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
										break;

									default:
										pendingRequestCode = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						}
				);
			} else {
				// No explanation needed, request permission
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
			}
		} else {
			// Permission has already been granted
			switch (permissionRequestCode) {
				// Request codes map to sound types: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION, 3
				// to TYPE_ALARM. Any other code does nothing.
				case 1:
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// The request finished without leaving the activity, so nothing remains pending.
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Asks Radio77679_PlaylistManager to load the saved JSON playlist and passes the maximum age
	 * through. onCreate passes 0 while restoring a track info dialog or lookup, and 86,400,000 ms
	 * (24 * 60 * 60 * 1000, one day) otherwise; onRestart passes one day. PlaylistManagerReceiver
	 * handles the outcome, and PLAYLIST_NOT_LOADED there starts expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		// Ask PlaylistManager to load the playlist from storage...
		Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio77679.PlaylistManager.action.LOAD", null, this, Radio77679_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio77679_playlist.json");
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Both buttons share actionListener, which tells them apart by its which argument.
	 * cancelListener covers a dismissal without any button. Both callers clear the pending request
	 * on every path except the positive button.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener actionListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, actionListener)
				.setNegativeButton(android.R.string.cancel, actionListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}


	/** Ends a finished lookup: as showTrackInfo does first. */
	void clearTrackInfo() {
		infoTask = null;
		trackInfoItem = null;
	}

	/** New trackInfo fields are shown from the top, as the lookup results set them. */
	void updateTrackInfoFields() {
		trackInfoScrollY = 0;
	}

	/**
	 * Receives station data, or null or StreamInfo.unknown() when there is none; onPrepareDialog
	 * passes those two. It clears the lookup state at once, then posts the dialog work to the
	 * handler. The posted work closes the progress dialog, fills the trackInfo fields and shows
	 * TRACK_INFO_DIALOG, which prepareTrackInfoDialog then fills.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		infoTask = null;
		trackInfoItem = null;
		Handler handler = this.handler;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					// Set global fields with info to be displayed (varies by type of station)...
					String shoutcast = "";
					// StreamInfo.unknown() is compared by identity and treated like null: only the
					// item's own title is shown and the station section stays empty.
					if (info != null && info != StreamInfo.unknown()) {
						String sep = System.getProperty("line.separator");
						// A song title is added below the station title after a blank line. Item
						// title "R" and song "S" give "R", an empty line, then "S".
						trackInfoTitle = info.getSongTitle().length() > 0
								? item.title + sep + sep + info.getSongTitle()
								: item.title;
						// A nonzero status reads as online. The five lines are status, current and
						// unique listeners, peak, maximum and bitrate, joined by the platform line
						// separator.
						shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ sep
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
								+ sep
								+ getString(R.string.metadata_peak_listeners, info.peakListeners)
								+ sep
								+ getString(R.string.metadata_max_listeners, info.maxListeners)
								+ sep
								+ getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcast;
					// Stream lookups have no artist, album or year, so prepareTrackInfoDialog
					// hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0; // Reset scroll position
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewHtml(item.uri);
				} // END run() ...
			});
		}
	}

	/**
	 * Applies the shuffle mode to the local playlist and to the service's playlist, which may be
	 * the same object, then stores the mode's name under PLAYLIST_MODE. getPlaylistMode reads that
	 * preference before anything else, so the stored value decides the mode on the next load or
	 * toggle. A null or empty message shows no toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist svcPlaylist = audioService != null
				? audioService.getPlaylist()
				: null;
		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Follows the pattern of setPlaylistMode for the repeat mode, but tells the service through
	 * setRepeatMode. PlaylistManagerReceiver applies the REPEAT_MODE preference to every loaded or
	 * expanded playlist.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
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
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The pause button shows only when the service reports playing and is playing this activity's
	 * playlist; in every other case the play button shows. The buttons are looked up lazily, and a
	 * missing button is skipped.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for a non-null uri that differs from lastBadHtml; a null uri gives false.
	 * onPrepareDialog queries a live stream only when this is true, and otherwise shows the dialog
	 * with unknown stream info.
	 */
	private boolean isNewHtml(String uri) {
		if (uri != null
				&& !uri.equals(lastBadHtml)) {
			return true;
		}
		return false;
	}

	/**
	 * Static with an explicit activity so that CacheUpdateTask can call it. It returns false
	 * without a bound cache service or for a null or empty path. Otherwise the stored name is
	 * mapped through getCachedPath, and the file's existence on disk decides.
	 */
	private static boolean isCachedFile(Radio77679 activity, String path) {
		return activity.audioCacheService != null
				&& path != null
				&& path.length() > 0
				&& new File(activity.audioCacheService.getCachedPath(path)).exists();
	}

	/**
	 * One Toast is created on first use and then reused, with its text replaced before each show.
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
	 * First step when the app may not yet change system settings. The request is stored and a
	 * dialog explains it; the positive button opens the system screen for this package.
	 * onActivityResult then checks canWriteSettings again and, if allowed, continues to
	 * setAsRingtoneWithPermission for the storage permission.
	 */
	private void requestWriteSettingsPermission(int permissionRequestCode, int position) {
		pendingRequestCode = permissionRequestCode;
		pendingItemIndex = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// Launch settings so the user can set the permission on their own...
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				}
		);
	}

	// Hands the new playlist to the service, keeping the service's current track selected in it...
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				Playlist.prepare();
				// If the service already holds a playlist equal to this activity's current one,
				// the new list's index is left alone. Otherwise a new playlist that does not match
				// the service's is not handed over at all, and the service keeps playing its own
				// list.
				if (!svcPlaylist.isEqualTo(playlist)) {
					if (!svcPlaylist.matches(newPlaylist)) {
						return;
					}
					// The service's index is reused only while it still points at the service's
					// current item. Otherwise the current item is searched for in the new list,
					// first as an item and then by uri. For example, if the playing item moved
					// from index 4 to index 2, the new list's current index becomes 2.
					int index = svcPlaylist.getCurrentIndex();
					if (index == -1
							|| !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1, or one out of range, leaves the new playlist's own current
					// index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied only when the service already had a playlist.
				// setPlaylist below runs either way, so a service without a playlist simply
				// receives this one.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = AudioManager.STREAM_MUSIC;
		}
	}

	/**
	 * The local copy keeps the null check and the later calls on one reference. The test uses
	 * matches against the service's playlist, not identity, and is false before binding or before
	 * a playlist exists.
	 */
	private boolean isPlayingThisPlaylist() {
		AudioService service = audioService;
		return service != null
				&& playlist != null
				&& playlist.matches(service.getPlaylist());
	}

	/**
	 * Below Android 6.0 (API 23) there is no runtime write-settings grant to check, so the app is
	 * treated as allowed.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * A missing TelephonyManager counts as telephony present; only a reported phone type of
	 * PHONE_TYPE_NONE gives false. A false result hides the ringtone menu entry and blocks
	 * TYPE_RINGTONE in setAsRingtone.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh item's action view to show that work is in progress. Before the menu
	 * exists, the request is only recorded in refreshPending, which onCreateOptionsMenu checks.
	 */
	private void showRefreshProgress() {
		boolean pending;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		} else {
			// Menu not ready yet, show progress once it is
			pending = true;
		}
		refreshPending = pending;
	}

	/**
	 * refreshPending is cleared even when there is no menu item, so a finished or failed refresh
	 * is not replayed when the menu is created later.
	 */
	private void hideRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshPending = false;
	}

	private void setCurrentTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Sets the text and icon colors of the controls. refColor -1 means the text color is derived
	 * from the toolbar theme attribute; any other value is used as is. The accent color starts
	 * equal to the text color and is then derived from the same theme. Play, pause and stop are
	 * tinted with SRC_IN, and the title and time texts are recolored.
	 */
	private void applyToolbarColor(int refColor) {
		// -1 is the int form of 0xFFFFFFFF, so an opaque white passed in is treated as a request
		// to use the theme color.
		if (refColor == -1) {
			int attrId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (attrId != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attrId));
			}
		} else {
			textColor = refColor;
		}
		accentColor = textColor;
		int attrId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (attrId != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attrId), textColor);
		}

		ImageView button = (ImageView)findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView)findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView)findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(textColor);
		}
		text = (TextView)findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(textColor);
		}
		button = (ImageView)findViewById(R.id.stop);
		if (button != null) {
			button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks run in this order: storage mounted, playlist present, valid position, not a live
	 * stream, and for TYPE_RINGTONE a device with telephony. The first failure shows its own
	 * toast; an invalid position yields a null item and the could-not-get-item message. On
	 * success, SetRingtoneService receives the item, the playlist folder and the type.
	 */
	private void setAsRingtone(int position, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position)
						? playlist.getItem(position)
						: null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// getRingtoneTypeName throws for unknown types, so type must be one of the
						// three RingtoneManager constants, which is what every caller passes.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony()
							&& type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				} // END else (Unable to get selected item) ...
			} else { // END if (playlist != null) ...
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} // END else (Nothing in playlist) ...
		} else { // END if (isExternalStorageMounted()) ...
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		} // END else (External storage not mounted) ...
	}

	/**
	 * statusText is updated even when the view is missing, so the title survives until the view
	 * exists or the activity is recreated.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * The current index is set before the service receives the playlist, and the same position is
	 * sent as TRACK_INDEX. Nothing happens if the adapter has no item at that position or no
	 * service is bound. recyclerView must already exist, which onCreate ensures.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null
				? adapter.getItem(position)
				: null;
		if (item != null) {
			if (audioService != null) {
				// Set Playlist and PlayerType before sending Intent for audio to play...
				audioService.setPlaylist(playlist);
				audioService.playerType = AudioManager.STREAM_MUSIC;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", position); // Specify current track to play
				startService(intent);
				// Dropping the cached title view makes the next updatePlaybackUi take the title
				// from the service, because it sets the title only while this field is null.
				trackTitleView = null;
				// Before the bind completes, onServiceConnected refreshes the controls; when the
				// service is already bound they are refreshed here at once.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * Maps the three RingtoneManager types to their display strings; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int nameId; // String resource ID of the ringtone type's name
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(nameId);
	}

	/**
	 * Returns "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Registers an empty pending playlist with the manager: folder, automatic source, the stored
	 * shuffle mode, repeat OFF, and the class name as id, the same id onCreate uses. It then asks
	 * the manager to expand the four resource arrays and save the result. The refresh indicator
	 * runs until PlaylistManagerReceiver gets PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio77679.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio77679_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio77679/radio_playlist_47";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Playlist pending = expander.build();
		Radio77679_PlaylistManager.setCurrentPlaylist(pending);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77679_track_files);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77679_track_titles);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77679_track_descriptions);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77679_track_types);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio77679_playlist.json");
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
	 * saved scroll position. When a playlist and a bound service are both present, it also settles
	 * any pending auto-play; without them the flags are kept for onServiceConnected.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio77679);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter aud = (PlaylistAdapter)adapter;
			if (aud != null) {
				aud.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null
				&& audioService != null) {
			boolean isSamePlaylist;
			// An explicit track from the launch intent takes priority over the default start at
			// track 0.
			if (autoPlayTrack >= 0) {
				isSamePlaylist = playlist.matches(audioService.getPlaylist());
				// Auto-play never interrupts the service while it is paused on this same playlist.
				// It plays only when the service is stopped, or paused on a different playlist.
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}
				// The track request is used once, whether it played or not; autoPlayPending is
				// cleared below as well.
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				isSamePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
			} else {
				// No auto-play request remains, so there is nothing to clear.
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Holds the shuffle and repeat modes. It is a named file, separate from getPreferences, which
	 * holds the list position and playback state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Order of precedence: the PLAYLIST_MODE preference, then the local playlist's mode, then the
	 * service's mode, then SEQUENTIAL. The stored name goes through valueOf, so it must be a
	 * ShuffleMode constant name; setPlaylistMode writes it with name(). Any other text throws
	 * IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffle = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null && prefs.getString("PLAYLIST_MODE", null) != null) {
			shuffle = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", null));
		}
		if (shuffle == null) {
			if (playlist != null) {
				shuffle = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffle = audioService.getShuffleMode();
				} else {
					shuffle = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffle;
	}

	/**
	 * Returns OFF when nothing is stored. As in getPlaylistMode, a stored name must match a
	 * RepeatMode constant for valueOf.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		String modeName = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
		return modeName != null ? Playlist.RepeatMode.valueOf(modeName) : Playlist.RepeatMode.OFF;
	}

	/**
	 * Scrolls to the listIndex that saveListState stored, or to 0 when none is stored. Without a
	 * layout manager nothing moves.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible (NO_POSITION), plus
	 * the playlist's playback state name and current index. onPause calls it, and the refresh
	 * action calls it before expanding so the list returns to the same place.
	 */
	private void saveListState() {
		LinearLayoutManager layout = layoutManager;
		if (layout != null) {
			int index = layout.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio77679_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names come from the activity_000_classes string array resource.
		String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
		return classNames;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		boolean ok = parentChecker.isReachable(this, "material");
		return ok;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Only the write-settings screen is handled here. resultCode is not consulted; the permission
	 * is queried again instead. If the permission is granted and a request is still pending, the
	 * flow continues to the storage-permission step; otherwise the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				boolean granted = canWriteSettings();
				if (granted) {
					if (pendingRequestCode != -1
							&& pendingItemIndex != -1) {
						setAsRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
				break;
			default:
				break;
		} // END switch (requestCode) ...

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Routes the control buttons. Play hands the playlist to the service and starts the current
	 * index, or 0 without a playlist; pause and stop send the service's own actions. Previous and
	 * next go to the service only while it plays this playlist; otherwise they move the local
	 * playlist's cursor and redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int ID = view.getId();
			if (ID == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = AudioManager.STREAM_MUSIC;
					Intent intent = new Intent(audioService.getPlayAction(), null, Radio77679.this, audioService.getClass());
					int track = playlist != null
							? playlist.getCurrentIndex()
							: 0;
					intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", track); // Current track to play
					intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
					startService(intent);
					String event = getEventName();
					String category = getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio77679");
				} // END if (audioService != null) ...
			} else if (ID == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, Radio77679.this, audioService.getClass());
					startService(intent);
				}
			} else if (ID == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Radio77679.this, audioService.getClass());
					startService(intent);
				}
			} else if (ID == R.id.prev) {
				// isPlayingThisPlaylist returning true also guarantees that audioService is
				// non-null here.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, Radio77679.this, audioService.getClass());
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
			} else if (ID == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, Radio77679.this, audioService.getClass());
					startService(intent);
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
			} else if (ID == R.id.indicator_shuffle) {
				// The toggle reads the effective mode through getPlaylistMode, so the stored
				// preference decides which way it flips.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (ID == R.id.indicator_repeat) {
				// Cycle repeat mode on each press...
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF: // Off -> Repeat single track
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK: // Repeat single track -> Repeat all tracks
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS: // Repeat all tracks -> Off
						repeatMode = Playlist.RepeatMode.OFF;
						setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Items built in onCreateContextMenu carry the list position as item id and the action as
	 * group id. Groups 1 to 3 set a sound after the write-settings and storage steps, 4 shares and
	 * 6 shows track info. 11 downloads then plays, 12 downloads, 13 cancels a download, 19 deletes
	 * the cached file, 14 and 15 play, 16 pauses, 17 stops and 18 resets progress. Unknown groups
	 * and position -1 go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		int position = item.getItemId();
		if (position != -1) // This avoids a != -1 check in each position handler
		{
			int groupId = item.getGroupId();
			switch (groupId) {
				// Each sound group passes its own number as the request code, which later code
				// maps to the RingtoneManager type. A disabled feature still counts as handled, so
				// the superclass never sees the item.
				case 1: // Set as Ringtone
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							setAsRingtoneWithPermission(1, position);
						} else {
							requestWriteSettingsPermission(1, position);
						}
					}
					handled = true;
					break;
				case 2: // Set as Notification sound
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setAsRingtoneWithPermission(2, position);
						} else {
							requestWriteSettingsPermission(2, position);
						}
					}
					handled = true;
					break;
				case 3: // Set as Alarm sound
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setAsRingtoneWithPermission(3, position);
						} else {
							requestWriteSettingsPermission(3, position);
						}
					}
					handled = true;
					break;
				case 4: // Share
					if (shareEnabled) {
						if (playlist != null) {
							AudioItem currItem = playlist.getItem(position);
							if (currItem != null) {
								// An empty result from buildListeningText falls back to the
								// listening_to text with the app name.
								String listening = buildListeningText(currItem);
								// We need SOMETHING in the text. If no title and no URL, just say what Activity was listening to
								if (listening.length() == 0) {
									listening = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
								}
								Intent shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, listening);
								startActivity(shareIntent);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					handled = true;
					break;
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// The item is stored before showDialog because onPrepareDialog reads
							// trackInfoItem to choose and start the lookup.
							trackInfoItem = audioItem;
							showDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
					handled = true;
					break;
				case 11: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null
								&& audioItem.isDownloadable()
								&& !audioItem.type.isLiveStream()) {
							// Asynchronous notification to begin playing track when download completes...
							int pr = RequestCodes.next();
							PendingIntent pi = null;
							Playlist playlist = this.playlist;
							String title = audioItem.title;
							Intent notifyIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null, Radio77679.this, AudioService.class);
							notifyIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", position);
							notifyIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
							if (playlist != null) {
								notifyIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", playlist.id);
							}
							notifyIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX", Radio77679_PlaylistManager.getActionPrefix());
							if (title != null
									&& !title.isEmpty()) {
								notifyIntent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", title);
							}
							Intent loadIntent = Radio77679_PlaylistManager.createLoadIntent(this, "Radio77679_playlist.json");
							notifyIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							pi = PendingIntent.getService(this, pr, notifyIntent, 0);
							if (pi != null) {
								// With the cache service bound, the download is requested
								// directly. Otherwise a DOWNLOAD intent with AUTOPLAY true carries
								// the same PendingIntent to the service.
								if (audioCacheService != null) {
									audioCacheService.downloadFile(audioItem.uri, false, true, pi);
								} else {
									Intent intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
									intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
									intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", pi);
									startService(intent);
								}
								String event = getEventName();
								String category = getActivityTitleForAnalytics();
								Analytics.logEvent("Radio", "Play", "Radio77679");
							} else {
								Toast.makeText(Radio77679.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					handled = true;
				}
				break;
				case 12: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null
								&& audioItem.isDownloadable()
								&& !audioItem.type.isLiveStream()) {
							Intent intent;
							// Uses the same two routes as the download-and-play action, but with
							// no play request: AUTOPLAY is false and no PendingIntent is passed.
							if (audioCacheService != null) {
								audioCacheService.downloadDefault(audioItem.uri);
							} else {
								intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
								intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					handled = true;
				}
				break;
				case 13: {
					// Cancelling needs the bound cache service; without it the item still counts
					// as handled, but nothing is sent.
					if (playlist != null
							&& audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					handled = true;
				}
				break;
				case 19: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							Intent intent;
							// Deletion uses a DELETE intent when the cache service is not bound,
							// and a direct call when it is.
							if (audioCacheService == null) {
								intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
								startService(intent);
							} else {
								audioCacheService.deleteCachedFile(audioItem.uri);
							}
						}
					}
					handled = true;
				}
				break;
				case 14:
				case 15: {
					playTrack(position);
					String event = getEventName();
					String category = getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio77679");
					handled = true;
				}
				break;
				case 16: {
					// Pause here, and stop in the next group, act only when the service plays this
					// playlist and the chosen row is its current index. A long-press on any other
					// row therefore leaves playback alone.
					if (audioService != null) {
						boolean isSamePlaylist = playlist != null
								&& playlist.matches(audioService.getPlaylist());
						boolean isAllowed = playlist != null
								&& playlist.isCurrentIndex(position);
						if (isSamePlaylist
								&& isAllowed) {
							audioService.playerType = AudioManager.STREAM_MUSIC;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, Radio77679.this, audioService.getClass());
							startService(intent);
						}
					}
					handled = true;
				}
				break;
				case 17: {
					if (audioService != null) {
						boolean isSamePlaylist = playlist != null
								&& playlist.matches(audioService.getPlaylist());
						boolean isAllowed = playlist != null
								&& playlist.isCurrentIndex(position);
						if (isSamePlaylist
								&& isAllowed) {
							audioService.playerType = AudioManager.STREAM_MUSIC;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, Radio77679.this, audioService.getClass());
							startService(intent);
						}
					}
					handled = true;
				}
				break;
				// On the playing row, playback is stopped first and then the cache progress is set
				// to 0. On any other row only the progress is reset, and only with a bound cache
				// service. The list is redrawn when something changed.
				case 18: {
					if (audioService != null
							&& playlist != null) {
						int changed = 0;
						boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
						boolean isAllowed = playlist.isCurrentIndex(position);
						if (isSamePlaylist
								&& isAllowed) {
							audioService.playerType = AudioManager.STREAM_MUSIC;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUri(position), 0);
							}
							changed = 1;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUri(position), 0);
								changed = 1;
							}
						}
						if (changed != 0) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
				}
				break;
				default:
					break;
			}
		}
		if (!handled) {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Builds the screen in this order: inflate the radio controls into the stub, wire the buttons,
	 * set up the list and restore saved fields. It then reads the auto-play extras and picks the
	 * playlist source. Finally it sets the volume keys, the ad, the display rotation and the
	 * colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio77679_activity_title);
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			// View.NO_ID lets the inflated layout keep its own root id instead of taking a new
			// one.
			stub.setLayoutResource(R.layout.radio_controls); // Sets buttons for live streaming
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Wire-up the Play, Pause and Stop buttons to activity's click handler...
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
		// onClick, playTrack and the receivers use recyclerView without a null check, so the
		// layout must provide R.id.recycler.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeColor == -1) {
			themeColor = AppUtils.getAppNameResId(this);
		}

		// Local copies of the restored state. If either is true, the saved playlist is loaded with
		// a maximum age of 0 instead of one day.
		boolean showingTrackInfo = false;
		boolean isDone = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;

			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A lookup that was running when the state was saved comes back here, and isDone
			// records that it did.
			this.trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.trackInfoItem != null) {
				isDone = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}
			this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.showRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// The AutoPlayTrack extra is read only on a fresh start, so recreating the activity
			// after a rotation does not start the track again.
			if (savedInstanceState == null) {
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			}
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play at track 0 applies only to a fresh launch, not to one from a notification or
		// to a recreation.
		boolean autoPlay = savedInstanceState == null
				&& !fromNotification;
		this.autoPlayPending = autoPlay;
		// First check whether the manager is already loading the playlist...
		if (!Radio77679_PlaylistManager.isLoadingOrExpanding(this)) {
			// Not loading, so create one...
			boolean expandable = Playlist.isExpandable(this, R.array.Radio77679_track_types, R.array.Radio77679_track_files);
			playlistExpandable = expandable;
			// An expandable playlist is loaded from the saved JSON. A fixed one is built here from
			// the four resource arrays, with the stored shuffle mode, repeat OFF and the class
			// name as id, and shown at once.
			if (expandable) {
				showRefreshAction = true;
				long maxAgeMillisecs = 0;
				if (!showingTrackInfo
						&& !isDone) {
					maxAgeMillisecs = 24 * 60 * 60 * 1000;
				}
				loadPlaylist(maxAgeMillisecs);
			} else { // END if (types and files are arrays - expandable) ...
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Radio77679/radio_playlist_47";
				Playlist.PlaylistExpander resources = expander.addTracks(this,
						R.array.Radio77679_track_files,
						R.array.Radio77679_track_titles,
						R.array.Radio77679_track_descriptions,
						R.array.Radio77679_track_types);
				resources.source = Playlist.PlaylistSource.AUTOMATIC;
				resources.shuffleMode = getPlaylistMode();
				resources.repeatMode = Playlist.RepeatMode.OFF;
				resources.id = getClass().getName();
				playlist = resources.build();
				refreshPlaylistView();
			} // END else (types and files are fixed) ...
		} else { // END if (!PlaylistManager.hasSavedPlaylist()) ...
			// A fresh start computes the expandable flags again; after recreation they were
			// already restored from the saved state.
			if (savedInstanceState == null)
			{
				boolean expandable = Playlist.isExpandable(this, R.array.Radio77679_track_types, R.array.Radio77679_track_files);
				playlistExpandable = expandable;
				showRefreshAction = expandable;
			}
			// Shows the indicator again for an expansion that is already running.
			if (Radio77679_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		} // END else (Playlist has been saved) ...

		// Adjust the system volume...
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// Colors come from the theme until onToolbarSwatchReady supplies real ones.
		applyToolbarColor(-1);
	}

	/**
	 * TRACK_INFO_DIALOG keeps its inflated view in trackInfoView; prepareTrackInfoDialog fills it
	 * and onSaveInstanceState reads the scroll position from it. Its OK button and cancel both
	 * clear showingTrackInfo, so the dialog is not restored later.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case TRACK_INFO_DIALOG: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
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
			}
			break;
			case GETTING_TRACK_INFO_DIALOG: {
				// Indeterminate progress while a lookup runs. Cancelling stops the task and
				// removes the dialog, so the next request builds a fresh one. If no task is
				// running, cancelling has no further effect.
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
				});
				dialog = pd;
			}
			break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present...
		MenuInflater inflater = getMenuInflater();
		// Share is forced into the action bar with its icon, or removed when hidden. Refresh is
		// kept only when showRefreshAction is true, and a progress request made before the menu
		// existed is replayed now that refreshItem is known.
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuVisible) {
			// Set up the Share option menu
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
		if (showRefreshAction) {
			// Set up in case we support refresh
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The superclass overload takes the inflater and a flag of true.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	@Override
	public void onDestroy() {
		// Cancels a running lookup, clears its item and drops the service reference. Unbinding
		// itself already happens in onStop.
		TrackInfoTask task = infoTask;
		if (task != null) {
			task.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;

		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles the toolbar menu. Repeat items are handled only when a playlist exists. The shuffle
	 * items apply the mode but leave result false, so the superclass also sees them. Any unhandled
	 * item goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		Playlist.ShuffleMode shuffleMode = null;
		Playlist.RepeatMode repeatMode = null;

		result = false;
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Radio77679.this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					result = true;
				}
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				result = false;
				setPlaylistMode(shuffleMode, null);
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(shuffleMode, null);
				result = false;
				break;
			case R.id.refresh: {
				// The list position is saved first, so restoreListPosition brings it back after
				// the expanded playlist arrives.
				saveListState();
				expandPlaylist();
				String event = getEventName();
				String category = getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio77679");
				result = true;
			}
			break;
			case R.id.share: {
				// Share text is chosen in this order. First comes the service's now-playing text,
				// unless it is the no_track placeholder, plus the uri for a remote current item.
				// Next comes the playlist's current item through buildListeningText, and last the
				// app name. For example, now-playing "S" on a remote stream with uri U gives the
				// listening_to text for "S", then a space and U.
				String listening = "";
				String trackTitle = null;
				if (audioService != null
						&& audioService.hasTrack()) {
					trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null
							&& trackTitle.length() > 0
							&& !trackTitle.equals(getString(R.string.no_track))) {
						listening = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null
							&& currentItem.isRemote()) {
						// Append the stream Uri...
						if (listening.length() > 0) {
							listening = listening + " ";
						}
						listening = listening + currentItem.uri;
					}
				} else if (playlist != null
						&& playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					listening = buildListeningText(currentItem);
				}
				if (listening.length() == 0) {
					listening = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, listening);
				startActivity(shareIntent);
				result = true;
			}
			break;
			case R.id.goto_current_track:
				// This item only shows a toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			default:
				break;
		}
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public void onPause() {
		super.onPause();
		// List position and playback state are saved on each pause, before the activity may be
		// stopped.
		saveListState();

		retainingConfig = false;
	}

	/**
	 * Fills the track info dialog's view from the trackInfo fields; onPrepareDialog does it for
	 * TRACK_INFO_DIALOG.
	 */
	void prepareTrackInfoDialog() {
				// Nothing is filled unless the dialog is marked as showing and its view exists.
				// Each section shows its heading, divider and text together when its field is
				// non-empty, and hides all three otherwise. After a stream lookup the artist,
				// album and year are empty, so only title, station and description appear.
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
						if (titleText != null) {
							String text = trackInfoTitle != null && trackInfoTitle.length() > 0
									? trackInfoTitle
									: getString(R.string.track_has_no_title);
							titleText.setText(text);
						} // END if ((titleText = ...
						View heading = trackInfoView.findViewById(R.id.artist_heading);
						View line = trackInfoView.findViewById(R.id.artist_line);
						TextView txtView = (TextView)trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (txtView != null) {
								txtView.setText(trackInfoArtist);
								txtView.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (txtView != null) {
								txtView.setVisibility(View.GONE);
							}
						}
						// Fill any Album info...
						heading = trackInfoView.findViewById(R.id.album_heading);
						line = trackInfoView.findViewById(R.id.album_line);
						txtView = (TextView)trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (txtView != null) {
								txtView.setText(trackInfoAlbum);
								txtView.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (txtView != null) {
								txtView.setVisibility(View.GONE);
							}
						}
						// Fill any Year info...
						heading = trackInfoView.findViewById(R.id.year_heading);
						line = trackInfoView.findViewById(R.id.year_line);
						txtView = (TextView)trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (txtView != null) {
								txtView.setText(trackInfoYear);
								txtView.setVisibility(View.VISIBLE);
							}
						} else { // END if (year != null  AND  year.length() > 0) ...
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (txtView != null) {
								txtView.setVisibility(View.GONE);
							}
						}
						// Fill any Shoutcast info...
						heading = trackInfoView.findViewById(R.id.shoutcast_heading);
						line = trackInfoView.findViewById(R.id.shoutcast_line);
						txtView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (txtView != null) {
								txtView.setText(trackInfoShoutcast);
								txtView.setVisibility(View.VISIBLE);
							}
						} else { // END if (shoutcast != null  AND  shoutcast.length() > 0) ...
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (txtView != null) {
								txtView.setVisibility(View.GONE);
							}
						} // END else (shoutcast == null) ...
						heading = trackInfoView.findViewById(R.id.description_heading);
						line = trackInfoView.findViewById(R.id.description_line);
						txtView = (TextView)trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (txtView != null) {
								txtView.setText(trackInfoDescription);
								txtView.setVisibility(View.VISIBLE);
								final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									// The scroll is applied in a posted runnable, after layout has
									// given the content its height. The offset is restored only
									// when a description is shown.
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
							if (txtView != null) {
								txtView.setVisibility(View.GONE);
							}
						} // END else (description == null) ...
					} // END if (trackInfoView != null) ...
				} // END if (showingTrackInfo) ...
	}

	/**
	 * For GETTING_TRACK_INFO_DIALOG, the lookup is chosen by the kind of item. Live streams query
	 * the station with StreamInfoTask, bundled assets read tags with AssetInfoTask from an asset
	 * file descriptor, and other items use RemoteInfoTask on the uri. Results go to showTrackInfo
	 * or to the listener below, and both show TRACK_INFO_DIALOG.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case TRACK_INFO_DIALOG: {
				prepareTrackInfoDialog();
			} // END case TRACK_INFO_DIALOG ...
			break;
			case GETTING_TRACK_INFO_DIALOG: {
				final AudioItem item = trackInfoItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// Live streams report their station info...
						if (isNewHtml(item.uri)) {
							trackInfoItem = item;
							StreamInfoTask shoutcastTask = new StreamInfoTask(new Radio77679StreamInfoListener(this, item));
							infoTask = shoutcastTask;
							shoutcastTask.execute(item.uri);
						} else {
							showTrackInfo(item, StreamInfo.unknown());
						}
						break;
					}
					trackInfoItem = item;
					// Shared by the asset and remote lookups. It clears the lookup state, then
					// posts the dialog update to the handler. A missing title falls back to the
					// item's title, a null album, artist or year hides that section, and the
					// station section is emptied.
					TrackInfoCallback listener = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(final TrackInfo info) {
							final String title = info != null ? info.title : null;
							final String album = info != null ? info.album : null;
							final String artist = info != null ? info.artist : null;
							final String year = info != null ? info.year : null;
							infoTask = null;
							trackInfoItem = null;
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(GETTING_TRACK_INFO_DIALOG);
									trackInfoTitle = title != null && title.length() > 0
											? title
											: item.title;
									trackInfoAlbum = album;
									trackInfoArtist = artist;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(TRACK_INFO_DIALOG);
								}
							});
						}
					};
					if (item.isAsset()) {
						// Read the tags from the bundled asset...
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						infoTask = assetTask;
						try {
							String uri = item.uri;
							// The asset path is the folder plus the uri. For example, folder
							// "Radio77679/radio_playlist_47" with uri "a.mp3" gives
							// "Radio77679/radio_playlist_47/a.mp3"; a null or empty folder leaves
							// the uri alone. Without a playlist, the fixed folder is used.
							String folder = playlist != null ? playlist.folder : "Radio77679/radio_playlist_47";
							String path = folder != null && !"".equals(folder)
									? folder + "/" + uri
									: uri;
							assetTask.execute(getAssets().openFd(path));
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, null);
									}
								});
							}
						}
						break;
					}
					RemoteInfoTask uriTask = new RemoteInfoTask(listener);
					infoTask = uriTask;
					uriTask.execute(item.uri);
				} else {
					// With no item to look up, the progress dialog is closed on the next pass of
					// the message queue.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(GETTING_TRACK_INFO_DIALOG);
							}
						});
					}
				}
			} // END case GETTING_TRACK_INFO_DIALOG ...
			break;
			default:
				break;
		} // END switch (id)

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result;

		result = super.onPrepareOptionsMenu(menu);

		return result;
	}

	/**
	 * Maps request codes 1 to 3 to the ringtone, notification and alarm types and acts only on a
	 * grant; the position comes from pendingItemIndex. The pending request is cleared on every
	 * outcome, and other codes go to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: // Set as Ringtone
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2: // Set as Notification sound
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3: // Set as Alarm sound
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		} // END switch (requestCode) .
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed here. An EXPANDED status repeats the expansion,
		// SAVED reloads the stored playlist with a maximum age of one day (the same 86,400,000 ms
		// as onCreate), and other statuses do nothing.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Radio77679_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else {
				if (status == PlaylistStatus.SAVED) {
					long maxAgeMillisecs = 24 * 60 * 60 * 1000;
					loadPlaylist(maxAgeMillisecs);
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	} // END onResume() ...

	@Override
	public Object onRetainCustomNonConfigurationInstance( ) {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The lookup item is saved only while a lookup runs; onCreate treats its presence as a
		// lookup to resume.
		AudioItem gettingTrackInfo = trackInfoItem;
		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog shows; otherwise no
		// offset is saved and onCreate restores 0. Every key written here must match the name
		// onCreate reads, including "LastBad7Html".
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View sv = trackInfoView.findViewById(R.id.scrollview);
				if (sv != null) {
					int y = sv.getScrollY();
					trackInfoScrollY = y;
					outState.putInt("TrackInfoScrollY", y);
				}
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", showRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service and the cache service once per start and registers the three
	 * receivers with LocalBroadcastManager, so only in-process broadcasts arrive. It then
	 * refreshes the controls, which does nothing while audioService is null.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Determine which player should be used based on Preferences
		playerMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound
				&& !serviceBinding) {
			// serviceBinding stays true until onStop, so a second onStart before the connection
			// arrives does not bind twice.
			serviceBinding = true; // Binding has started - until it has finished...
			Intent intent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this, AudioService.class);
			intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBindRequested) {
			// bindService returns false when the service cannot be bound, which leaves the flag
			// false so the next onStart tries again.
			cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			// Declare filter for what Intent actions our receiver would receive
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
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.Radio77679.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev278432.app406510.Radio77679.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev278432.app406510.Radio77679.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev278432.app406510.Radio77679.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev278432.app406510.Radio77679.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updatePlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
	 * the cache task and unbinds both services. It stops the time updates and the blinking,
	 * unregisters the receivers, and drops the cached title and seek bar views so they are looked
	 * up again. audioService itself stays set until onDestroy.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable
				&& !Radio77679_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		CacheUpdateTask cacheTask = this.cacheTask;
		if (cacheTask != null) {
			cacheTask.cancel(true);
			this.cacheTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBindRequested = false;
			cacheBound = false;
			audioCacheService = null;
		}
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressRunnable);
		}
		// The blinker may have left the time hidden, so the view is made visible after stopping
		// it.
		if (blinker != null) {
			blinker.stop();
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}
		BroadcastReceiver rcvr;
		if ((rcvr = audioServiceReceiver) != null) {
			broadcastManager.unregisterReceiver(rcvr);
			audioServiceReceiver = null;
		}
		if ((rcvr = setRingtoneReceiver) != null) {
			broadcastManager.unregisterReceiver(rcvr);
			setRingtoneReceiver = null;
		}
		if ((rcvr = playlistManagerReceiver) != null) {
			broadcastManager.unregisterReceiver(rcvr);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// -1 means there is no toolbar color: the controls bar keeps its background and only the
		// text colors change. The textColor parameter shadows the field, and -1 there again means
		// use the theme.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Updates the title, time and buttons only while the service plays this playlist. The title
	 * comes from the service only when trackTitleView is null, that is after playTrack or onStop
	 * dropped it. A position of -1 shows "0:00". While playing, any progressRunnable posted
	 * earlier is removed before a new one is posted, so only one update chain runs.
	 */
	private void updatePlaybackUi() {
		if (audioService != null
				&& isPlayingThisPlaylist()) {
			// Set title...
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				// Set current time...
				int position = audioService.getPosition();
				String text = position != -1
						? TimeFormatter.format(position)
						: "0:00";
				// setCurrentTimeText looks up timeCurrentView first, so the check below finds the
				// view whenever the layout has one.
				setCurrentTimeText(text);
				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						timeCurrentView.removeCallbacks(progressRunnable);
						timeCurrentView.postDelayed(progressRunnable, 1000 /* Update every second */);
					}
				} // END if (audioService.isPlaying()) ...
			} else { // END if (audioService.hasTrack()) ...
				setCurrentTimeText("0:00");
			} // END else (No track loaded) ...
			boolean playing = audioService.isPlaying();
			updatePlayPauseButtons(playing);
		} // END if (audioService != null  AND  isPlaying) ...
	} // END updatePlaybackUi( ) ...

	/**
	 * The playlist is registered as the manager's current one before the SAVE intent is sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio77679.PlaylistManager.action.SAVE", null, this, Radio77679_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio77679_playlist.json");
		Radio77679_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override // PlaylistAdapter.ItemClickListener
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		String event = getEventName();
		String category = getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio77679");
	}

	/**
	 * Each entry carries the row position as its item id and its action as its group id, matching
	 * the groups in onContextItemSelected. Entries appear only for a valid position. Track info
	 * needs a non-null item, and the ringtone entry also needs telephony.
	 */
	@Override // PlaylistAdapter.ContextMenuListener
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null
				&& playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled
					// Only device with telephony can use Ringtone context menu option
					&& hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Off the main thread, reconciles the cache service's records with the files on disk and with
	 * what the service is playing. It reports whether anything changed, so onPostExecute can
	 * redraw the list. activity must be set before execute, and the loops stop early once the task
	 * is cancelled.
	 */
	final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean> {
		Radio77679 activity;

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean changed = false;
			if (activity.playlist != null
					&& activity.audioCacheService != null) {
				boolean isConnected = NetworkState.isConnected();
				boolean isSamePlaylist;
				AudioItem currItem;
				if (activity.audioService != null) {
					isSamePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					currItem = isSamePlaylist
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrItem = item.isSameAs(currItem);
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A flagged item loses its flag unless the cached file is
								// present.
								if (cacheItem.cached) {
									boolean isOk = Radio77679.isCachedFile(activity, cacheItem.fileName);
									if (!isOk) {
										changed = true;
										activity.audioCacheService.setItemFlag(uri, false);
									}
								} else {
									CacheItem.CacheState state = cacheItem.state;
									// A downloaded item is flagged when its file is present;
									// otherwise it is reset to NONE.
									if (state == CacheItem.CacheState.DOWNLOADED) {
										boolean isOk = Radio77679.isCachedFile(activity, cacheItem.fileName);
										if (isOk) {
											activity.audioCacheService.setItemFlag(uri, true);
										} else {
											activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								// When connected, queued items that are downloadable and not live
								// start downloading. In every other case, an item marked PLAYING
								// or STREAMING that is not the service's current item, or that
								// belongs to another playlist, is set to STOPPED. For example,
								// after the service moves from A to B, A becomes STOPPED.
								if (isConnected
										&& state == CacheItem.CacheState.QUEUED) {
									boolean okToDownload = item.isDownloadable()
											&& !item.type.isLiveStream();
									if (okToDownload) {
										activity.audioCacheService.downloadDefault(item.uri);
									}
								} else {
									if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
											&& (!isSamePlaylist || !isCurrItem)) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current item then takes its state from the service: STREAMING or
							// PLAYING while playing, and PAUSED while paused, whether or not the
							// cache tracks it.
							if (isSamePlaylist
									&& isCurrItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else {
									if (activity.audioService.isPaused()) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
										changed = true;
									}
								}
							}
						} // if (item != null) ...
					} // for (...) ...
				} else {
					// Without a bound audio service only the file checks run, and playback states
					// are left as they are.
					for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									boolean isOk = Radio77679.isCachedFile(activity, cacheItem.fileName);
									if (!isOk) {
										changed = true;
										activity.audioCacheService.setItemFlag(uri, false);
									}
								} else {
									CacheItem.CacheState state = cacheItem.state;
									if (state == CacheItem.CacheState.DOWNLOADED) {
										boolean isOk = Radio77679.isCachedFile(activity, cacheItem.fileName);
										if (isOk) {
											activity.audioCacheService.setItemFlag(uri, true);
										} else {
											activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
							}
						} // if (item != null) ...
					} // for (...) ...
				} // if (activity.audioService != null) ...
			} // if (activity.audioCacheService != null) ...
			return changed;
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// A cancelled task, an unchanged cache or a missing list leaves the list as it is.
			if (!isCancelled()
					&& changed
					&& activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	} // CacheUpdateTask ...

	/**
	 * Define callback methods to receive ACTION broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Broadcasts are ignored unless the service plays this playlist. STATE_CHANGED updates the
		 * buttons, time and blinking for the new state and then redraws the list. POSITION_CHANGED
		 * moves the seek bar and time, NOW_PLAYING_TEXT_CHANGED updates the title, and ERROR shows
		 * its message as the title.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
				intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
				// The state name must match a PlaybackState constant; valueOf throws for any other
				// name, and for a missing extra.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null) {
							if (timeCurrentView != null) {
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					case Playing:
						// updatePlaybackUi restarts the once-a-second progress updates.
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (blinker != null) {
							if (timeCurrentView != null) {
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null) {
							if (timeCurrentView != null) {
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						// The title is cleared after a stop unless it already shows the no_track
						// text.
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						// Unknown AudioServiceState
						break;
				} // END switch (state) ...
				// The list is redrawn after each state change, so its rows reflect the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else // END if (intent matches STATE_CHANGED) ...
			{
				if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The same value drives the seek bar and the formatted time.
						int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						String elapsed = TimeFormatter.format(position);
						setCurrentTimeText(elapsed);
					} else {
						int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
						String elapsed = TimeFormatter.format(position);
						setCurrentTimeText(elapsed);
					}
				} else // END if (intent matches POSITION_CHANGED) ...
				{
					if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
						String newTitle = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
						// An empty title becomes the no_track text. While the service is stopped
						// and the shown title is not no_track, any new text is blanked, which
						// keeps the display empty after a stop.
						if (newTitle == null
								|| newTitle.length() == 0) {
							// Set to non-null string saying no track...
							newTitle = getString(R.string.no_track);
						} else if (audioService != null
								&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
								&& statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							newTitle = "";
						}
						setTrackTitle(newTitle);
					} else { // END if (intent matches NOW_PLAYING_TEXT_CHANGED) ...
						// Only ERROR reaches the message display; TRACK_CHANGED and any other
						// action have no effect here.
						if (!"net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)
								&& "net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
							final String errorMessage = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
							if (errorMessage != null) {
								setTrackTitle(errorMessage);
							}
						}
					}
				}
			}
		} // END onReceive() ...
	} // END public class AudioServiceReceiver ...

	/**
	 * Define callback methods to receive ACTION broadcasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		} // END onReceive() ...
	} // END public class AudioCacheServiceReceiver ...

	/**
	 * Define callback methods to receive ACTION broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"net.mivorio.dev278432.app406510.SetRingtoneService.ERROR".equals(action);
			}
		} // END onReceive() ...
	} // END public class SetRingtoneReceiver ...

	/**
	 * Define callback methods to receive ACTION broadcasts.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// isSamePlaylist is computed before the field is replaced. It compares the old local
			// playlist with the service's, and a service without a playlist counts as the same.
			// The loaded playlist is then offered to the service, shown and saved back.
			if ("net.mivorio.dev278432.app406510.Radio77679.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean isSamePlaylist = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(Radio77679.this.playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loaded = Radio77679_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					// Repeat mode is the stored one on every load, and shuffle comes from
					// getPlaylistMode.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					// Persist playlist to storage...
					savePlaylist();
					if (isSamePlaylist) {
						// Make sure AudioService plays the same playlist, not a separate playlist...
						audioService.setPlaylist(playlist);
						audioService.playerType = AudioManager.STREAM_MUSIC;
					}
					updatePlaybackUi();
					// A service paused on this playlist starts the blinking time again.
					if (audioService != null
							&& isPlayingThisPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("net.mivorio.dev278432.app406510.Radio77679.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist came back, so the list is rebuilt by expansion.
				expandPlaylist();
			} else if ("net.mivorio.dev278432.app406510.Radio77679.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Runs the same steps as for a loaded playlist, but without saving, because
				// expandPlaylist already asked the manager to save after expanding. The refresh
				// indicator is hidden even when no playlist came back.
				boolean isSamePlaylist = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(Radio77679.this.playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist expanded = Radio77679_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = AudioManager.STREAM_MUSIC;
					}
				}
				hideRefreshProgress();
			} else if ("net.mivorio.dev278432.app406510.Radio77679.PlaylistManager.broadcast.ERROR".equals(action)) {
				PlaylistStatus status;
				String statusName = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
				// Only ERROR_EXPANDING ends the refresh indicator; other statuses are ignored. The
				// name must match a PlaylistStatus constant for valueOf.
				if (statusName != null) {
					// Turn the returned name into an enum so we don't have to do string compares on it
					status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					} // END switch (status) ...
				}
			}
		} // END onReceive() ...
	} // END public class PlaylistManagerReceiver ...

	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
			// The binder is cast to ServiceBinder, and its serviceRef yields the AudioService
			// instance.
			audioService = (AudioService)((ServiceBinder)serviceBinder).serviceRef.get();
			serviceBound = true;
			// The controls are refreshed first; a service paused on this playlist also starts the
			// blinking time.
			updatePlaybackUi();
			if (audioService != null
					&& isPlayingThisPlaylist()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}
			if (playlist != null
					&& audioService != null) {
				Playlist svcPlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, receives this activity's list. If
				// it already has a matching list, that instance replaces the local one and the
				// adapter is pointed at it, so both sides share one object. A list that does not
				// match is left untouched on both sides.
				if (svcPlaylist == null
						|| svcPlaylist.size() == 0) {
					// Audio Service has not been assigned a playlist, so now it has one...
					audioService.setPlaylist(playlist);
					audioService.playerType = AudioManager.STREAM_MUSIC;
					audioService.setAutoPlay(false);
				} // END if (svcPlaylist == null) ...
				else {
					// Audio Service already has a playlist assigned to it, use that one...
					if (playlist.matches(svcPlaylist)) {
						playlist = svcPlaylist;
						audioService.playerType = AudioManager.STREAM_MUSIC;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(svcPlaylist);
						}
					} // END if (playlist.isSameAs(svcPlaylist)) ...
				} // END else (svcPlaylist != null) ...
				// As in refreshPlaylistView, auto-play here plays only while the service is idle.
				// The flags are cleared so it is tried only once.
				boolean idle = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (idle) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else {
					if (autoPlayPending) {
						if (idle) {
							playTrack(0);
						}
						autoPlayPending = false;
					}
				}
			} // END if (playlist != null  AND  ...
		} // END onServiceConnected() ...

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
			// The current file is switched before this activity's cache file is loaded, on each
			// connection.
			audioCacheService = (AudioCacheService)((ServiceBinder)serviceBinder).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchCurrentFile("audio_cache.dat");
			audioCacheService.loadFileIfAvailable("Radio77679_cache.dat");
		} // END onServiceConnected() ...

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// downloadTask is dropped along with the connection.
			downloadTask = null;
		} // END onServiceDisconnected() ...
	};

	// Blinks the current time while playback is paused
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible
						? View.VISIBLE
						: View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and time from the service position, where -1 shows "0:00". It reposts
	 * itself one second later only while the service is still playing, so a pause or stop ends the
	 * chain until updatePlaybackUi starts a new one. It posts on the seek bar when there is one,
	 * and on the time view otherwise.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// No point in continuing if music is no longer playing because user paused or stopped it...
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000 /* Update every second */);
					}
				} // END if (seekBar != null) ...
				else // Don't assume current view always has a seek bar
				{
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						setCurrentTimeText("0:00");
					}
					// No point in continuing if music is no longer playing because user paused or stopped it...
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressRunnable, 1000 /* Update every second */);
					}
				} // END else (seekBar == null) ...
			} // END if (audioService != null) ...
		} // END run() ...
	};
}
