/*
 * Shows a radio playlist in a list and drives an audio playback service by sending it intents,
 * while a second bound service tracks cached downloads. The playlist is either built straight from
 * resource arrays or, when it is expandable, loaded, expanded and saved as a JSON file by a
 * playlist manager service that answers through local broadcasts handled here. Broadcasts from the
 * playback service about state, position and now-playing text update the title, elapsed time, seek
 * bar and play/pause buttons. Long-press actions share a track, fetch its details into dialogs,
 * manage downloads, or set it as a ringtone, notification or alarm sound after a chain of
 * write-settings and storage permission steps. Service bindings and receivers are set up in
 * onStart and released in onStop, so the UI is tied to the services only while the activity is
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Handles the transport buttons and also receives the adapter's row clicks and context-menu
 * requests. The field playlist holds the list on screen, and the same object is handed to the
 * playback service whenever playback starts.
 */
public class Radio155238 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	/**
	 * Static, so all instances of this activity share one checker; isParentReachable asks it with
	 * the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private static boolean enabled = true;

	/**
	 * Dialog ids used with showDialog, onCreateDialog and onPrepareDialog. The wait dialog (3)
	 * runs while details are fetched, and showTrackInfo then swaps it for the details dialog (2).
	 */
	static final int TRACK_INFO_STREAM_DIALOG = 2;
	static final int TRACK_INFO_WAIT_DIALOG = 3;
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult. It is kept
	 * apart from the codes 1 to 3 used for the storage permission request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	private TextView titleView;
	private TextView currentTimeView;
	private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;

	private ImageButton stopButton;
	/**
	 * These receivers are created and registered in onStart and set back to null in onStop, so a
	 * null value means not registered.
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
	 * -1 means not resolved yet; onCreate replaces it with the app-name resource id that
	 * AppUtils.getAppName uses for fallback share text.
	 */
	int defaultArtRes = -1;

	/**
	 * Kept across the rationale dialog, the permission request and the settings screen, because
	 * those results come back in separate callbacks. -1 means nothing is pending; the codes are 1
	 * for ringtone, 2 for notification and 3 for alarm.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private Toast toast = null;
	/**
	 * Both tint colors start with this placeholder and are overwritten by applyToolbarTheme, which
	 * onCreate calls.
	 */
	private int toolbarColor = 0xDFFFFFFF;
	private int toolbarColorAlt = 0xDFFFFFFF;
	/**
	 * serviceBound turns true in onServiceConnected. bindRequested turns true once bindService is
	 * called, so onStart does not bind a second time before the connection arrives. onStop unbinds
	 * when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * cacheBindRequested holds the return value of bindService, so a failed bind is tried again on
	 * the next onStart.
	 */
	private boolean cacheServiceBound;
	private boolean cacheBindRequested;

	/**
	 * Gate the context-menu entries and the handling of their selections. With these values,
	 * ringtone, notification and alarm entries are not offered and share is.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
	/**
	 * Last text passed to setTrackTitle. It is saved in the instance state and shown again by
	 * onCreate.
	 */
	private String statusText;

	/**
	 * The visibility the blinker applies on its next tick; each tick flips it.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that builds the activity. Task callbacks post through it so dialog and
	 * field updates run on that thread.
	 */
	private final Handler handler = new Handler();
	// Toggles the visibility of the current time while playback is paused
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			// currentTimeView is looked up lazily by setCurrentTimeText, so it can still be null
			// when the blinker ticks.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Reads the position from the service, writes it to the seek bar and the time text, and
	 * re-posts itself one second later while the service reports playing. When playback stops, the
	 * chain ends by itself. updatePlaybackUi starts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) return;
			int position;
			if (seekBar != null) {
				position = audioService.getPosition();
				// A position of -1 means the service has none, and the time shows 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					// The repeat is posted on whichever view exists. The seek bar is dropped in
					// onStop, so the time view then carries the chain.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				position = audioService.getPosition();
				if (position != -1) {
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	protected LinearLayoutManager layoutManager;

	/**
	 * Looks the view up again when it is null, so calls made before layout or after a lookup
	 * failed do no harm.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Builds the share text. With title "Song", artist "Ann", no album and genre "Pop" this gives
	 * "Song (Ann, Pop)". A streamable item adds a space and its URI. Without a title only the URI
	 * is used; with neither, the result is empty.
	 */
	private String buildNowPlayingText(final AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				// The third part of the share text comes from the item's year field.
				String genre = item.year;
				final boolean haveArtist = artist != null && artist.length() > 0;
				final boolean haveAlbum = album != null && album.length() > 0;
				final boolean haveGenre = genre != null && genre.length() > 0;
				if (haveArtist || haveAlbum || haveGenre) {
					title = title + " (";
					if (haveArtist) {
						title = title + artist;
						if (haveAlbum) {
							title = title + ", " + album;
						}
						if (haveGenre) {
							title = title + ", " + genre;
						}
					} else if (haveAlbum) {
						title = title + album;
						if (haveGenre) {
							title = title + ", " + genre;
						}
					} else {
						if (haveGenre) {
							title = title + genre;
						}
					}
					title = title + ")";
				}
				text = title;
				// Remote items also carry their URI, so the receiver can open the stream. Example:
				// "Song (Ann)" becomes "Song (Ann) " followed by the URI.
				if (item.isRemote()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		// An empty result stays empty rather than being wrapped, so callers can tell that nothing
		// was found and fall back to the app name.
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio155238_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent class names come from a resource array, not from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Records the request code and track index first, because every later path (the rationale
	 * dialog, the permission result or the direct branch) reads them from the fields. When storage
	 * access is already granted, the request code is mapped straight to a ringtone type and the
	 * pending values are cleared. Otherwise the result arrives in onRequestPermissionsResult.
	 */
	private void ensureStoragePermissionThenSetRingtone(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionRationale(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Both dialog buttons share this listener, so the button id tells
								// them apart. Any answer other than OK drops the pending request.
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// The field is used instead of the parameter. It holds the
									// same value unless another request replaced it while the
									// dialog was open.
									ActivityCompat.requestPermissions(Radio155238.this,
											new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			// Example: code 2 with track 5 sets track 5 as the notification sound. Any other code
			// sets nothing, but the pending values are still cleared.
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
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Opens the system screen where the user grants write-settings access to this app. The answer
	 * comes back in onActivityResult under REQUEST_WRITE_SETTINGS, which checks again and
	 * continues with the storage step.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showPermissionRationale(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package URI makes the settings screen open on this app's entry.
							intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	private void showPermissionRationale(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves OK and Cancel. Dismissing the dialog without a button goes to
		// the cancel listener instead.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist exists, that the index is
	 * valid, that the item is not a live stream and, for ringtones, that the device has telephony.
	 * The first failing check shows a toast and stops. When all pass, SetRingtoneService receives
	 * the item, the playlist folder and the type, and its outcome is broadcast to
	 * SetRingtoneReceiver.
	 */
	private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps the three RingtoneManager types to display strings for toasts. Any other value throws
	 * IllegalArgumentException, so callers must pass one of those three.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
		}
		return getString(resId);
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// Without a TelephonyManager the device is treated as having telephony. Only
		// PHONE_TYPE_NONE counts as no phone.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean canWriteSettings() {
		// Before API 23 (M), writing system settings needs no runtime grant, so the check passes.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the write-settings result is handled here. Every result, handled or not, is also
		// passed to super.
		switch (requestCode) {
		case REQUEST_WRITE_SETTINGS:
			if (canWriteSettings()) {
				// Both pending values must still be set. The storage step then resumes with the
				// saved track, and may prompt again.
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					ensureStoragePermissionThenSetRingtone(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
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
	public void onClick(View v) {
		if (v == null) return;
		int viewId = v.getId();
		// Play hands the activity's playlist to the service before sending the play action, so the
		// service plays this list. The track is the playlist's current index, or 0 when there is
		// no playlist.
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = AudioManager.STREAM_MUSIC;

				Intent intent =
						new Intent(audioService.getPlayAction(), null, Radio155238.this,
								audioService.getClass());
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio155238");
			}
		} else if (viewId == R.id.pause) {
			// Pause and stop go to the service as actions; the UI changes when the service
			// broadcasts its new state.
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, Radio155238.this,
						audioService.getClass()));
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, Radio155238.this,
						audioService.getClass()));
			}
		} else if (viewId == R.id.prev) {
			// When the service is playing this playlist, the service moves back and broadcasts the
			// change. Otherwise only the local current index moves, and the list is redrawn so the
			// highlight follows.
			if (isPlaylistPlaying()) {
				startService(new Intent(audioService.getPreviousAction(), null, Radio155238.this,
						audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next) {
			if (isPlaylistPlaying()) {
				startService(new Intent(audioService.getNextAction(), null, Radio155238.this,
						audioService.getClass()));
			} else if (playlist != null) {
				// MANUAL marks this as a user step, as opposed to an automatic advance.
				playlist.advance(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			// SEQUENTIAL switches to SHUFFLE, and any other mode switches to SEQUENTIAL. The toast
			// confirms the new state.
			Playlist.ShuffleMode playlistMode = getPlaylistMode();
			if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			// Each tap moves one step along OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting
			// from the playlist's current mode.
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
			// Reached only by a repeat mode other than the three listed, which changes nothing.
			default:
				break;
			}
		}
	}

	/**
	 * Sets up in a fixed order: the broadcast manager that onStart needs, the inflated control bar
	 * and its buttons, the recycler view, any saved state, auto-play requests from the launch
	 * intent, then the playlist itself. The volume stream, the ad, the display rotation and the
	 * theme colors come last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must exist before onStart registers the receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio155238_activity_title);

		// The control bar layout goes into a stub inside the main layout. If inflation returns no
		// view, the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated controls keep the id from their own layout.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

        // The buttons are found only after the stub has been inflated, because they live in the
        // inflated layout.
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

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The list size does not depend on its content, which spares extra layout passes when
		// items change.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultArtRes == -1) {
			defaultArtRes = AppUtils.getAppNameResId(this);
		}

		// True while the track info dialog is shown or its info is still being fetched
		boolean showingTrackInfo = false;

		// The local flag also turns true when a fetch was in progress (a saved pendingItem), even
		// if the details dialog was not open. That stops onCreate from choosing the one-day
		// maximum age below.
		if (savedInstanceState != null) {
			this.showingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A restored pendingItem lets the restored wait dialog start the fetch again in
			// onPrepareDialog.
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				showingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restores the last title at once, without waiting for the service to rebind.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// These flags restore the refresh progress indicator across recreation.
			// onCreateOptionsMenu reads them when the menu is built.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// AutoPlayTrack is read only on a fresh start, so a recreated activity does not play
		// again. A launch from the notification turns off the default auto-play of track 0.
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			if (savedInstanceState == null) {
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			}
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// True only on a fresh start that did not come from the notification. It is consumed by
		// onServiceConnected or refreshPlaylistView, whichever first has both a playlist and a
		// service.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// When the playlist manager is idle, this decides how to get the playlist. An expandable
		// list is loaded from its saved JSON file, and the answer arrives as a broadcast. A plain
		// list is built here from the resource arrays and shown at once.
		if (!Radio155238_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable =
					Playlist.isExpandable(this, R.array.Radio155238_track_types, R.array.Radio155238_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Example: a fresh start with no details dialog gives DateUtils.DAY_IN_MILLIS,
				// which is 86,400,000 ms. A restored start with the dialog open or a fetch pending
				// gives 0.
				final boolean maxAgeExceeded = !this.showingTrackInfo && !showingTrackInfo;
				long maxAge = maxAgeExceeded ? DateUtils.DAY_IN_MILLIS : 0L;
				loadPlaylistWithMaxAge(maxAge);
			} else {
				// Builds the playlist from the parallel arrays of files, titles, descriptions and
				// types. Shuffle comes from preferences, repeat starts OFF, and the class name
				// serves as the id that playlists are matched by.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.folder = "Radio155238/radio_playlist_115";
				Playlist.PlaylistExpander resourceBuilder =
						builder.addTracks(this, R.array.Radio155238_track_files, R.array.Radio155238_track_titles,
								R.array.Radio155238_track_descriptions, R.array.Radio155238_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// The manager is still busy from an earlier instance, so its result will come in by
			// broadcast. Only the expandable flag is computed here, and the progress indicator is
			// shown if the manager is expanding.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable =
						Playlist.isExpandable(this, R.array.Radio155238_track_types, R.array.Radio155238_track_files);
			}
			if (Radio155238_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		// Stored in the rotation field.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 makes applyToolbarTheme take the text color from the toolbar theme.
		applyToolbarTheme(-1);
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		// A mode saved in preferences wins. Otherwise it falls back to the local playlist's mode,
		// then to the service's, then to SEQUENTIAL.
		String savedMode = getAudioPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode playlistMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			} else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			} else {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	/**
	 * Reads REPEAT_MODE from the same preference file that setRepeatMode writes, and defaults to
	 * OFF.
	 */
	private Playlist.RepeatMode getPlaylistRepeat() {
		SharedPreferences prefs = getAudioPrefs();
		String savedMode = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
		return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
	}

	private SharedPreferences getAudioPrefs() {
		// Named preference file shared by the shuffle and repeat settings. It is separate from
		// getPreferences, which holds the list position.
		return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", MODE_PRIVATE);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case TRACK_INFO_STREAM_DIALOG:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog =
					new AlertDialog.Builder(this)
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
		case TRACK_INFO_WAIT_DIALOG:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the task, clearing the pending fields and removing the dialog
					// keeps a late result from showing details. It also makes the dialog be built
					// again on its next use.
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(TRACK_INFO_WAIT_DIALOG);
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
	 * Fills the track info dialog (2) from the trackInfo fields; onPrepareDialog does it for that dialog.
	 */
	void prepareTrackInfoDialog() {
			// Each of the five sections is shown with its heading and divider when its text is
			// non-empty, and hidden as a group otherwise. A missing title falls back to
			// track_has_no_title instead of being hidden.
			if (showingTrackInfo && trackInfoView != null) {
				TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (title != null) {
					title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
							getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Artist section.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artist != null) {
						artist.setText(trackInfoArtist);
						artist.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artist != null) {
						artist.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
				// Album section.
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (album != null) {
						album.setText(trackInfoAlbum);
						album.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (album != null) {
						album.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
				// Year section.
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (year != null) {
						year.setText(trackInfoYear);
						year.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (year != null) {
						year.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				// Section for the stream server statistics built in showTrackInfo.
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcast != null) {
						shoutcast.setText(trackInfoShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcast != null) {
						shoutcast.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
				// Description section. It is the only one with a saved scroll position to restore.
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (description != null) {
						description.setText(trackInfoDescription);
						description.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the new text has been laid out.
							// Before that, the scroll view's content height is not known and the
							// position could not be reached.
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
					if (description != null) {
						description.setVisibility(View.GONE);
					}
				}
			}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case TRACK_INFO_STREAM_DIALOG:
			prepareTrackInfoDialog();
			break;
		case TRACK_INFO_WAIT_DIALOG:
			if (pendingItem != null) {
				final AudioItem item = pendingItem;
				if (item.type.isLiveStream()) {
					// Skips a network query for the stream that failed last time and shows its
					// basic details at once.
					if (isNewBadHtml(item.uri)) {
						pendingItem = item;
						StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.ResultListener() {
							@Override
							public void onStreamInfo(StreamInfo result) {
								showTrackInfo(item, (StreamInfo) result);
							}
						});
						pendingTask = task;
						task.execute(item.uri);
					} else {
						showTrackInfo(item, StreamInfo.unknown());
					}
				} else {
					pendingItem = item;
					TrackInfoCallback listener = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo result) {
							// File and remote results go to a separate callback object that
							// receives this activity and the item.
							new Radio155238TrackInfoCallback(Radio155238.this, item).onTrackInfo(result);
						}
					};
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						pendingTask = task;
						try {
							String uri = item.uri;
							// Asset paths are relative to the playlist folder. Example: folder
							// "Radio155238/radio_playlist_115" and uri "a.mp3" give
							// "Radio155238/radio_playlist_115/a.mp3". An empty folder leaves the
							// uri unchanged.
							String folder = playlist != null ? playlist.folder : "Radio155238/radio_playlist_115";
							if (folder != null && !"".equals(folder)) {
								uri = folder + "/" + uri;
							}
							AssetFileDescriptor afd = getAssets().openFd(uri);
							task.execute(afd);
						} catch (IOException e) {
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
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(listener);
						pendingTask = task;
						task.execute(item.uri);
					}
				}
			} else if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(TRACK_INFO_WAIT_DIALOG);
					}
				});
			}
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	/**
	 * Null until the menu is built, and also when the refresh item has been removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when progress was requested before the menu existed. It is saved in the instance state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True for expandable playlists, whose menu offers refresh.
	 */
	private boolean needRefreshAction;

	/**
	 * Expanding the refresh item's action view shows the progress indicator. Without a menu item,
	 * the request is remembered instead.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			// The menu is not ready yet; show the progress once it is created
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears the remembered request, so a menu built later does not start the progress again.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	@Override
	public void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		stopBlinking();
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			consumed = true;
			break;
		// Share text comes from the service when it has a track: its now-playing text, unless that
		// is empty or the no_track placeholder, plus the URI for remote items. Example: text
		// "Song" on a remote item gives listening_to("Song"), a space and the URI. Without a
		// service track, the playlist's current item is used.
		case R.id.share:
			String shareMessage = "";

			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 &&
					!trackTitle.equals(getString(R.string.no_track))) {
					shareMessage = getString(R.string.listening_to, trackTitle);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (shareMessage.length() > 0) {
						shareMessage += " ";
					}
					shareMessage += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem currentItem = playlist.getCurrentItem();
				shareMessage = buildNowPlayingText(currentItem);
			}

			// Falls back to a message naming the app when neither source gave text.
			if (shareMessage.length() == 0) {
				final String appName = AppUtils.getAppName(this, defaultArtRes);
				shareMessage = getString(R.string.listening_to, appName);
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
			startActivity(intent);
			consumed = true;
			break;
		// The shuffle items do not set consumed, so super.onOptionsItemSelected also sees them.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		// The repeat items are handled only when a playlist exists; otherwise they pass on to
		// super.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				consumed = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				consumed = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				consumed = true;
			}
			break;
		// Saves the list position so it survives the reload, then asks the manager to rebuild the
		// playlist from resources. The result arrives as PLAYLIST_EXPANDED.
		case R.id.refresh:
			savePlaylistState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Refresh", "Radio155238");
			consumed = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, Radio155238.this, audioService.getClass()));
			}
			consumed = true;
			break;
		default:
			break;
		}
		return consumed || super.onOptionsItemSelected(item);
	}

	/**
	 * Applies the mode to the service and to the local playlist, which can be different objects,
	 * and stores it under REPEAT_MODE. commit writes synchronously. Menu callers pass a null
	 * message, so they show no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences preferences = getAudioPrefs();
		if (preferences != null) {
			SharedPreferences.Editor prefs = preferences.edit();
			if (prefs != null) {
				prefs.putString("REPEAT_MODE", mode.name());
				prefs.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * One Toast is reused, so quick taps replace its text instead of queuing several toasts.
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
	 * The service's playlist is updated separately, because it may not be the same object as the
	 * activity's. The mode is stored under PLAYLIST_MODE, which getPlaylistMode reads first.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist audioServicePlaylist = null;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = mode;
		}
		SharedPreferences preferences = getAudioPrefs();
		if (preferences != null) {
			SharedPreferences.Editor prefs = preferences.edit();
			if (prefs != null) {
				prefs.putString("PLAYLIST_MODE", mode.name());
				prefs.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		savePlaylistState();
		retainingInstance = false;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, in this activity's own
	 * preferences. It also stores the playlist's playback state and current index when a playlist
	 * exists.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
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
	 * Scrolls back to the row saved by savePlaylistState, or to row 0 when nothing was saved.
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

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Keys for the instance state bundle. onCreate reads the same strings as literals, so renaming
	 * a key means changing both places.
	 */
	final static String LAST_BAD_7_HTML = "LastBad7Html";
	final static String GETTING_TRACK_INFO = "GettingTrackInfo";
	final static String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	final static String TRACK_INFO_TITLE = "TrackInfoTitle";
	final static String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	final static String TRACK_INFO_ARTIST = "TrackInfoArtist";
	final static String TRACK_INFO_YEAR = "TrackInfoYear";
	final static String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	final static String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	final static String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	final static String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	final static String NEED_REFRESH_ACTION = "NeedRefreshAction";
	final static String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	final static String STATUS_TEXT = "StatusText";

	/**
	 * URI of the last live stream for which no details came back. isNewBadHtml compares against it
	 * to skip a repeated query, and it is kept in the instance state.
	 */
	volatile String lastBadHtml;
	/**
	 * Item whose details are being fetched, and the task doing it. Both are cleared when the
	 * result is shown, when the wait dialog is cancelled, on a failed asset open and in onDestroy.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;

	/**
	 * Whether the playlist is loaded through the manager service (true) or built from resources in
	 * onCreate (false).
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	/**
	 * Contents of the details dialog. They are saved across recreation so the dialog can be filled
	 * again without refetching.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;

	/**
	 * Clears the pending fetch at once, then posts the UI work so it runs on the handler's thread
	 * even when a task calls this from elsewhere. The posted code removes the wait dialog, fills
	 * the dialog fields, starts the view at the top and shows the details dialog.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				String trackInfoName;
				@Override
				public void run() {
					removeDialog(TRACK_INFO_WAIT_DIALOG);

					String shoutcast = "";
					// Real stream info, as opposed to the StreamInfo.unknown() object (compared by
					// reference), adds the current song and server statistics.
					if (info != null && info != StreamInfo.unknown()) {
						String line_ending = System.getProperty("line.separator");
						trackInfoName = info.getSongTitle();
						if (trackInfoName.length() > 0) {
							// Example: item title "Radio One" and song "Tune" give "Radio One", a
							// blank line, then "Tune".
							trackInfoName = item.title + line_ending + line_ending + trackInfoName;
						} else {
							trackInfoName = item.title;
						}

						// Five lines: online when status is not 0 and offline otherwise, current
						// and unique listeners, peak listeners, maximum listeners and bitrate.
						shoutcast =
								(info.status != 0 ? getString(R.string.metadata_status_online) :
										getString(R.string.metadata_status_offline)) + line_ending +
								getString(R.string.metadata_current_listeners, info.currentListeners,
										info.uniqueListeners) + line_ending +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + line_ending +
								getString(R.string.metadata_max_listeners, info.maxListeners) + line_ending +
								getString(R.string.metadata_bitrate, info.bitrate);

					} else {
						trackInfoName = item.title;
					}

					trackInfoTitle = trackInfoName;
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are cleared, so sections left from an earlier track
					// are hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(TRACK_INFO_STREAM_DIALOG);

					// A live stream that yielded no details is remembered, so the next request for
					// it skips the network query.
					if (item.type.isLiveStream() && (info == null || info == StreamInfo.unknown())
							&& isNewBadHtml(item.uri)) {
						lastBadHtml = item.uri;
					}
				}
			});
		}
	}

	/** Ends a finished fetch, as showTrackInfo does first, so a saved state does not restart it. */
	void clearTrackInfo() {
		pendingTask = null;
		pendingItem = null;
	}

	/** New track info is shown from the top, as showTrackInfo does. */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * Vertical scroll of the details view. It is saved in onSaveInstanceState while the dialog is
	 * open and applied when the dialog is filled.
	 */
	int trackInfoScrollY;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();

			final PlaylistStatus status = Radio155238_PlaylistManager.loadStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				final long maxAge = DateUtils.DAY_IN_MILLIS;
				loadPlaylistWithMaxAge(maxAge);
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
	public void onSaveInstanceState(Bundle outState) {
		// pendingItem is written only while a fetch is running, so its absence tells onCreate that
		// nothing needs restarting.
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
		}
		outState.putString(LAST_BAD_7_HTML, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll is read from the live view only while the dialog is open. Otherwise the key
		// is left out, and onCreate defaults it to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		streamMode = PodcastPreferences.getPlayerType(this);

		// The inner check keeps a bind that is still waiting for its connection from being
		// requested again.
		if (!serviceBound) {
			if (!bindRequested) {
				bindRequested = true;
				Intent audioIntent =
						new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, Radio155238.this,
								AudioService.class);
				audioIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
				bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
			}
		}
		if (!cacheBindRequested) {
			cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, Radio155238.this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			// Playback service broadcasts for state, now-playing text, position, track change and
			// errors.
			IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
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
			// Playlist manager results for this activity: loaded, not loaded, saved, expanded and
			// error.
			IntentFilter filter = new IntentFilter(
					"net.mivorio.dev278432.app406510.Radio155238.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev278432.app406510.Radio155238.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev278432.app406510.Radio155238.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev278432.app406510.Radio155238.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev278432.app406510.Radio155238.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updatePlaybackUi();
	}

    @Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Radio155238_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding when only the request flag is set also releases a bind that never connected.
		// audioService itself stays set until onDestroy.
		if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
			bindRequested = false;
		}
		if (cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBindRequested = false;
			cacheServiceBound = false;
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

		// These views are looked up again the next time they are needed. A null titleView also
		// lets updatePlaybackUi set the title again.
		titleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * Receives the result and error broadcasts of SetRingtoneService, which setRingtoneFromTrack
	 * starts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Adopts the playlist the manager finished loading or expanding. Repeat and shuffle come from
	 * preferences, and the service is synced. A missing file (NOT_LOADED) leads to an expansion
	 * from resources. An expansion error hides the progress indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev278432.app406510.Radio155238.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced, because matches has to compare the
				// service's list with the old playlist. It is true when the service has no list or
				// is on this one.
				boolean shouldStopPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeat = getPlaylistRepeat();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio155238_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					// A newly loaded list is written back at once through the manager.
					savePlaylistFile();

					if (shouldStopPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = AudioManager.STREAM_MUSIC;
					}
					updatePlaybackUi();

					// A paused service on this playlist restarts the blinking time after the list
					// is swapped.
					if (audioService != null && isPlaylistPlaying()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("net.mivorio.dev278432.app406510.Radio155238.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved file was usable, so the list is rebuilt from resources. The result
				// comes back as PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("net.mivorio.dev278432.app406510.Radio155238.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean shouldStopPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeat = getPlaylistRepeat();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// Same adoption as for a loaded list, but no save is sent from here:
				// expandPlaylist already asked the manager to save after expanding.
				Playlist expandedPlaylist = Radio155238_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();

					if (shouldStopPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = AudioManager.STREAM_MUSIC;
					}
				}

				hideRefreshAction();
			} else if ("net.mivorio.dev278432.app406510.Radio155238.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("net.mivorio.dev278432.app406510.Radio155238.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The manager reports which step failed. Only a failed expansion changes the UI
				// here, by ending the progress indicator.
				String statusValue = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
				if (statusValue != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
					switch (status) {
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

	// Hands the new playlist to the service, keeping its current track when the service plays an equivalent list
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service holds a list that differs from the activity's but matches the new one,
		// the service's current track is located in the new list. The service list's index is kept
		// if its item is the service's current item; otherwise the new list is searched by item
		// and then by URI. Example: the current item sat at index 3 before and is at index 5 in
		// the new list, so index 5 becomes current.
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.prepare();
				if (!audioPlaylist.isEqualTo(playlist)) {
					// A service busy with an unrelated playlist is left alone, and the new list is
					// not handed over.
					if (!audioPlaylist.matches(newPlaylist)) {
						return;
					}
					int curIndex = audioPlaylist.getCurrentIndex();
					if (curIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(curIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							curIndex = newPlaylist.indexOf(currentItem);
							if (curIndex == -1) {
								curIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							curIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(curIndex)) {
						newPlaylist.setCurrentIndex(curIndex);
					}
				}
				// The new list takes the service's playback state so the UI shows the right state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = AudioManager.STREAM_MUSIC;
		}
	}

	/**
	 * The playlist travels through the manager's static setCurrentPlaylist slot rather than in the
	 * intent. The intent carries only the SAVE action and the file name.
	 */
	private void savePlaylistFile() {
		Intent intent =
				new Intent("net.mivorio.dev278432.app406510.Radio155238.PlaylistManager.action.SAVE", null, this,
						Radio155238_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio155238_playlist.json");
		Radio155238_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as a row that is no longer bound, are ignored.
		if (position < 0) return;

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio155238");
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				} else
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				// Ringtone also needs telephony, the same rule setRingtoneFromTrack enforces.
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
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
		case 1:
			if (ringtoneAllowed) {
				// Write-settings access is checked first. Without it the settings screen opens,
				// and the storage step follows in onActivityResult.
				if (canWriteSettings()) {
					ensureStoragePermissionThenSetRingtone(1, index);
				} else {
					requestWriteSettingsPermission(1, index);
				}
			}
			break;
		case 2:
			if (notificationAllowed) {
				if (canWriteSettings()) {
					ensureStoragePermissionThenSetRingtone(2, index);
				} else {
					requestWriteSettingsPermission(2, index);
				}
			}
			break;
		case 3:
			if (alarmAllowed) {
				if (canWriteSettings()) {
					ensureStoragePermissionThenSetRingtone(3, index);
				} else {
					requestWriteSettingsPermission(3, index);
				}
			}
			break;
		case 4:
			if (shareAllowed) {
				String text = "";
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						// Shares the selected row, not the current track, and falls back to the
						// app-name message when the row gives no text.
						text = buildNowPlayingText(audioItem);
						if (text.length() == 0) {
							final String appName = AppUtils.getAppName(this, defaultArtRes);
							text = getString(R.string.listening_to, appName);
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) startActivity(shareIntent);
			}
			break;
		case 6:
			if (playlist != null) {
				AudioItem track = playlist.getItem(index);
				if (track != null) {
					// Only stores the item and opens the wait dialog. Preparing that dialog starts
					// the fetch.
					pendingItem = track;
					showDialog(TRACK_INFO_WAIT_DIALOG);
				}
			}
			break;
		case 11: {
			// Download the track and start playing it once the download is done
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// Each PendingIntent gets its own request code from RequestCodes.next().
					// PendingIntents that differ only in extras would otherwise be matched as the
					// same one and share the later extras.
					final int requestCode = RequestCodes.next();
					Intent intent;
					Playlist croutonPlaylist = playlist;
					final String audioItemTitle = audioItem.title;

					intent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null, this, AudioService.class);
					intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", index);
					intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);

					if (croutonPlaylist != null) intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", croutonPlaylist.id);
					intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX",
							Radio155238_PlaylistManager.getActionPrefix());

					if (audioItemTitle != null && !audioItemTitle.isEmpty()) {
						intent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", audioItemTitle);
					}

					// A second pending intent lets whoever fires it reload the saved playlist file
					// through the manager.
					Intent loadIntent = Radio155238_PlaylistManager.createLoadIntent(this, "Radio155238_playlist.json");
					intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

					PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
					if (pendingIntent != null) {
						// With a bound cache service the download is started directly. Otherwise a
						// DOWNLOAD intent carries the same URI and autoplay intent.
						if (cacheService != null) {
							cacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
						} else {
							Intent downloadIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
							downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Radio", "Play", "Radio155238");
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		}
		case 12:
			// Downloads the row without autoplay, either through the bound cache service or with a
			// DOWNLOAD intent.
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					if (cacheService != null) {
						cacheService.downloadDefault(audioItem.uri);
					} else {
						Intent intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
						intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
		case 13:
			// Cancelling a download needs the bound cache service; without it nothing is
			// cancelled.
			if (playlist != null && cacheService != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		case 14:
		case 15:
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Play", "Radio155238");
			break;
		case 16:
			// Pauses only when the service is on this playlist and the chosen row is its current
			// track, and turns autoplay off first.
			if (audioService != null && playlist != null) {
				boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist()) &&
											playlist.isCurrentIndex(index);
				if (isPlayingPlaylist) {
					audioService.playerType = AudioManager.STREAM_MUSIC;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, Radio155238.this, audioService.getClass()));
				}
			}
			break;
		case 17:
			// Same checks as pause, but sends the stop action.
			if (audioService != null && playlist != null) {
				boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist()) &&
											playlist.isCurrentIndex(index);
				if (isPlayingPlaylist) {
					audioService.playerType = AudioManager.STREAM_MUSIC;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, Radio155238.this, audioService.getClass()));
				}
			}
			break;
		case 18: {
			// Sets the row's saved progress to 0. If that row is playing from this playlist,
			// playback is stopped first. The list is redrawn only when a reset happened.
			boolean didReset = false;
			if (audioService != null && playlist != null) {
				boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist()) &&
											playlist.isCurrentIndex(index);
				if (isPlayingPlaylist) {
					audioService.playerType = AudioManager.STREAM_MUSIC;
					audioService.setAutoPlay(false);
					audioService.stopPlayback();
					if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(index), 0);
					}
					didReset = true;
				} else if (cacheService != null) {
					cacheService.setItemProgress(playlist.getUri(index), 0);
					didReset = true;
				}
				if (didReset) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		}
		case 19:
			// Deletes the row's cached file, through the bound cache service or with a DELETE
			// intent.
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					if (cacheService != null) {
						cacheService.deleteCachedFile(audioItem.uri);
					} else {
						Intent intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	private boolean retainingInstance;

	protected RecyclerView recyclerView;

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onToolbarSwatchReady(int rgb, int a) {
		if (rgb != -1) {
			swatchColor = rgb;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(swatchColor);
			}
		}
		applyToolbarTheme(a);
	}

	/**
	 * With -1, the tint is the toolbar theme's text color. If the theme attribute is missing, the
	 * previous tint stays. The alternate color is the theme's accent, defaulting to the tint.
	 * Play, pause and stop are tinted, and the title and time text are colored the same.
	 */
	private void applyToolbarTheme(int toolbarColor) {
		if (toolbarColor == -1) {
			final int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				this.toolbarColor = toolbarColor;
			}
		} else {
			this.toolbarColor = toolbarColor;
		}

		this.toolbarColorAlt = this.toolbarColor;
		final int r = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (r != 0) {
			this.toolbarColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, r), this.toolbarColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.toolbarColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.toolbarColor);
		}

		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Records the text in statusText as well as showing it, so the title can be saved and
	 * restored.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	@Override
	protected void setContentView() {
		// Layout for the activity's content.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

    /**
     * Last swatch color applied to the control bar background.
     */
    private int swatchColor;

	/**
	 * Walks the playlist to align cache flags and states with files on disk and current
	 * playback. It returns true when anything changed, so the list is redrawn.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * doInBackground reads every input through this reference, so it must be set before
		 * execute.
		 */
		Radio155238 activity;
		@Override
		protected Object doInBackground(Object[] params) {
			Playlist activityPlaylist = activity.playlist;
			boolean result = false;
			// Needs both a playlist and a bound cache service; otherwise nothing is checked and
			// the result is false.
			if (activityPlaylist != null && activity.cacheService != null) {
				// Read once per run. It only decides whether queued items start downloading.
				boolean downloadsAllowed = NetworkState.isDownloadAllowed();

				if (activity.audioService != null) {
					// If the service plays another list, an empty item stands in as current, so no
					// row counts as playing.
					boolean playingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = activity.playlist.size();
					// The loop checks for cancellation between items and stops early.
					for (int index = 0; index < itemCount && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;
							boolean playingCurrentItem = item.isSameAs(currentItem);
							if (activity.cacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									// True only with the cached file present on disk. A pinned item
									// loses its flag otherwise.
									boolean wifi = activity.cacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists();
									if (!wifi) {
										activity.cacheService.setItemFlag(uri, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean wifi = activity.cacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists();
									if (wifi) {
										activity.cacheService.setItemFlag(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									result = true;
								}
								CacheItem.CacheState itemState = cacheItem.state;
								// Queued items start downloading only while downloads are allowed
								// and only if they are downloadable and not live. Items still
								// marked playing or streaming that are no longer current are set
								// to STOPPED.
								if (downloadsAllowed && itemState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.downloadDefault(item.uri);
									}
								} else if (itemState == CacheItem.CacheState.PLAYING ||
										itemState == CacheItem.CacheState.STREAMING) {
									if (!playingPlaylist || !playingCurrentItem) {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}
							// The current item's state copies the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. Each of these writes counts as a
							// change, so the list is redrawn.
							if (playingPlaylist && playingCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									result = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					// Without the playback service, only the file checks run and no playback
					// states are touched.
					int itemCount = activity.playlist.size();
					for (int index = 0; index < itemCount && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									boolean wifi = activity.cacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists();
									if (!wifi) {
										activity.cacheService.setItemFlag(uri, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean wifi = activity.cacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists();
									if (wifi) {
										activity.cacheService.setItemFlag(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									result = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				final AudioCacheService cacheService = activity.cacheService;
			}
			return result;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			// The Boolean from doInBackground; true means some cache state changed.
			Boolean boolResult = (Boolean) result;
			// A cancelled task does not touch the list.
			if (!isCancelled()) {
				if (boolResult && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	private CacheSession pendingLoader;
	/**
	 * True while the details dialog is shown. Set in showTrackInfo and cleared by its OK button or
	 * by cancelling.
	 */
	boolean showingTrackInfo;

	private boolean isNewBadHtml(String html) {
		// False for a null URI. Example: with lastBadHtml holding URI A, A gives false and any
		// other URI gives true.
		return html != null && !html.equals(lastBadHtml);
	}

	private static String getEventName() {
		// Gives "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Ignores every broadcast unless the service is playing this activity's playlist. State
	 * changes update the buttons, the title, the time and the blinking, then redraw the list.
	 * Position, now-playing text and error broadcasts update the time or the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean playingPlaylist = isPlaylistPlaying();
			if (!playingPlaylist) return;

			if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
				final String stateValue = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
				intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);

				switch (state) {
				case Preparing:
					// While preparing, the new title appears, the pause button is shown and the
					// time restarts at zero.
					if (audioService != null) {
						String text = audioService.getNowPlayingText();
						setTrackTitle(text);
					}
					updatePlayButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					resetSeekBar();
					updatePlayButtons(false);
					stopBlinking();
					// On stop, the title is cleared unless it already shows the no_track
					// placeholder.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					// Refreshing also restarts the one-second progress chain.
					updatePlaybackUi();
					updatePlayButtons(true);
					stopBlinking();
					break;
				case Paused:
					// While paused, the play button returns and the time blinks.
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
				if (seekBar != null) {
					final int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					final int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no_track placeholder. Text arriving after playback has
				// stopped is blanked, unless the placeholder is already shown.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			} else if ("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
				String value = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
				if (value != null) {
					// An error message replaces the title.
					setTrackTitle(value);
                }
			}
		}
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Restores the time view to visible, because the blinker may have stopped it while hidden.
	 * Nothing happens before the view has been found.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar() {
		// The seek bar is looked up again after onStop dropped it.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Does nothing unless the service is playing this playlist. The title is set from the service
	 * only when titleView is null, which happens after onStop or playTrack. A position of -1 shows
	 * 0:00. removeCallbacks before postDelayed keeps a single progress chain running.
	 */
	private void updatePlaybackUi() {
		if (audioService == null || !isPlaylistPlaying()) {
			return;
		}
		if (audioService.hasTrack()) {
			if (titleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			final int currentPosition = audioService.getPosition();
			setCurrentTimeText(currentPosition != -1 ?
					TimeFormatter.format(currentPosition) : "0:00");

			if (audioService.isPlaying() && currentTimeView != null) {
				currentTimeView.removeCallbacks(progressUpdater);
				currentTimeView.postDelayed(progressUpdater, 1000);
			}
		} else {
			setCurrentTimeText("0:00");
		}
		updatePlayButtons(audioService.isPlaying());
	}

	/**
	 * True when the service holds this playlist, whether or not audio is currently playing.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	private void updatePlayButtons(boolean playing) {
		// Pause shows exactly when audio is playing from this playlist, and play shows otherwise,
		// so one of the two buttons is visible.
		final boolean show = playing && isPlaylistPlaying();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Track requested by the launch intent; -1 means none. It is consumed by onServiceConnected or
	 * refreshPlaylistView, whichever first has both the service and the playlist, and dropped even
	 * when playback could not start.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Display rotation read in onCreate; -1 until then.
	 */
	private int rotation = -1;

	private ServiceConnection audioConnection = new ServiceConnection() {
		// Takes the service from the binder, refreshes the UI and resumes blinking if paused. If
		// the service already holds a non-empty list matching ours, the activity adopts that
		// object so both share one list. If the service has no list or an empty one, it is given
		// ours. A service busy with another non-empty list keeps it.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isPlaylistPlaying()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
					if (playlist.matches(audioServicePlaylist)) {
						playlist = audioServicePlaylist;
						audioService.playerType = AudioManager.STREAM_MUSIC;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = AudioManager.STREAM_MUSIC;
					audioService.setAutoPlay(false);
				}
				// Auto-play is allowed when the service is stopped or paused on another list.
				// Example: launched with AutoPlayTrack 4 while the service is stopped plays track
				// 4. If the service is playing, nothing starts and the request is still dropped.
				boolean canAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Switches the cache service to its shared file before loading this activity's own
			// cache file, if one exists.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			cacheService.switchCurrentFile("audio_cache.dat");
			cacheService.loadFileIfAvailable("Radio155238_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			pendingLoader = null;
		}
	};

	/**
	 * Sets the current index, then looks the item up through the adapter. Without an adapter or
	 * item, nothing is sent. The playlist goes to the service before the play action, and
	 * titleView is cleared so updatePlaybackUi sets the new title.
	 */
	void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = AudioManager.STREAM_MUSIC;
			audioService.setAutoPlay(false);
			Intent intent =
					new Intent(audioService.getPlayAction(), null, Radio155238.this,
							audioService.getClass());
			intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", position);
			startService(intent);
			titleView = null;

			// Not bound yet: binding with the same play intent makes onServiceConnected refresh
			// the UI once the service connects.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Creates the adapter the first time and swaps in the new playlist afterwards, restores the
	 * saved scroll position, then applies any pending auto-play by the same rules as
	 * onServiceConnected.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio155238));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				// && binds tighter than ||, so this reads as stopped, or paused on another list.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// With no pending auto-play there is nothing to start.
				if (!autoPlayPending) {
					return;
				}
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Puts an empty playlist carrying the folder, shuffle mode, repeat OFF and the id into the
	 * manager's static slot. It then passes the four resource array ids and the file name, asks
	 * for a save after expanding and shows the progress indicator. The result arrives as
	 * PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent intent =
				new Intent("net.mivorio.dev278432.app406510.Radio155238.PlaylistManager.action.EXPAND", null,
						getApplicationContext(), Radio155238_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.folder = "Radio155238/radio_playlist_115";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio155238_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio155238_track_files);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio155238_track_titles);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio155238_track_descriptions);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio155238_track_types);

		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio155238_playlist.json");
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Asks the manager to read the saved JSON file with the given maximum age. The answer is
	 * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to an expansion.
	 */
	private void loadPlaylistWithMaxAge(long maxAge) {
		Intent intent =
				new Intent("net.mivorio.dev278432.app406510.Radio155238.PlaylistManager.action.LOAD", null, this,
						Radio155238_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio155238_playlist.json");
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * The list shown and handed to the service. It is null until it is built in onCreate or
	 * delivered by the manager, and many handlers check for that.
	 */
	private Playlist playlist;

}
