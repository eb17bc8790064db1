/*
 * Drives a radio playlist screen: a RecyclerView of tracks, play, pause and stop controls, an
 * elapsed time label and a track title, backed by a bound AudioService and AudioCacheService.
 * onCreate either builds the playlist straight from four resource arrays or asks
 * Radio190209_PlaylistManager to load or expand it. The manager answers with local broadcasts that
 * PlaylistManagerReceiver turns into the shared playlist field, which syncServicePlaylist then
 * hands to the audio service. onStart binds both services and registers three receivers, and
 * onStop saves the playlist, unbinds the services and unregisters the receivers, so the two
 * callbacks must stay paired. Playback state arrives as AudioService broadcasts that update the
 * controls, while row taps and context menu groups start playback, cache downloads, sharing, track
 * info dialogs and a sound-setting flow that first obtains the write-settings and storage
 * permissions.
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
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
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
 * Listens to clicks on the control buttons wired in onCreate, and to the PlaylistAdapter's
 * item-click and context-menu callbacks, which hand this class row positions that are used
 * directly as playlist indices.
 */
public class Radio190209 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Cleared once auto-play has been tried.
	 */
	private boolean startPlaybackOnLoad;

	/**
	 * Row to play once both the playlist and the service are ready; -1 means none. It is read from
	 * the "AutoPlayTrack" extra only on a fresh launch, and whichever of onServiceConnected or
	 * refreshAdapter gets there first resets it to -1.
	 */
	private int autoPlayIndex = -1;

	/**
	 * Registered in onStart only while null, and unregistered and set back to null in onStop.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * True when Playlist.isExpandable reports that the track arrays must be expanded by the
	 * manager service; such playlists are saved in onStop, reloaded in onRestart and the flag
	 * survives recreation under "PlaylistIsExpandable".
	 */
	private boolean playlistExpandable;

	/**
	 * Paired the same way as playlistManagerReceiver: created and registered in onStart while
	 * null, released in onStop.
	 */
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Set while the track info dialog (id 2) should be on screen and cleared by its OK button or
	 * by cancelling it; after recreation it forces loadPlaylist to be called with a max age of 0.
	 */
	boolean showingTrackInfo;

	/**
	 * The item title, followed by two line separators and the stream's song title when
	 * showTrackInfo has one.
	 */
	String trackInfoTitle;

	String trackInfoDescription;

	/**
	 * The running info fetch started by onPrepareDialog; cancelled when the progress dialog is
	 * cancelled or in onDestroy, and dropped by showTrackInfo and clearTrackInfo.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Item whose info is being fetched; set before showDialog(3) so onPrepareDialog can read it,
	 * and parcelled into saved state under "GettingTrackInfo".
	 */
	AudioItem pendingTrackItem;

	/**
	 * All three receivers go through this manager, so they only see broadcasts sent inside this
	 * process.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * The list shown by the adapter; onServiceConnected may swap it for the service's own matching
	 * instance so that both share one current index and playback state.
	 */
	private Playlist playlist;

	// Toggles the visibility of the elapsed time text
	private Blinker blinker = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			// The time view is looked up lazily by setCurrentTimeText, so it can still be missing
			// when the blinker first fires.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				// Flipped after each tick, so consecutive runs alternate between visible and
				// invisible.
				blinkVisible = !blinkVisible;
			}
		}
	});

	private CacheSession cacheClient;

	/**
	 * Cancelled and cleared in onStop so a running sync cannot outlive the screen.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Taken from the binder's serviceRef in onServiceConnected and cleared in onDestroy; every use
	 * checks it for null.
	 */
	private AudioService audioService;

	private AudioCacheService cacheService;

	/**
	 * cacheServiceBound follows the actual connection, while cacheBindRequested holds
	 * bindService's return value so onStop only unbinds a bind the system accepted.
	 */
	private boolean cacheServiceBound;
	private boolean cacheBindRequested;

	/**
	 * Set by the connection callback; together with serviceBinding it decides whether onStart or
	 * playTrack must bind.
	 */
	private boolean serviceBound = false;

	/**
	 * Set as soon as bindService is issued, before the connection arrives, so onStart does not
	 * bind twice; it is not reset on connect, so onStop unbinds when either flag is set.
	 */
	private boolean serviceBinding = false;

	/**
	 * Title colour from onToolbarSwatchReady, used as the background of the music controls bar.
	 */
	private int toolbarColor;

	/**
	 * -1 until onCreate resolves it through AppUtils; used for the fallback share text naming the
	 * app.
	 */
	int appNameResId = -1;

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Together with the next two flags, gates both the context menu entries for groups 1 to 3 and
	 * their handling in onContextItemSelected; while false, none of those entries is offered.
	 */
	private boolean ringtoneAllowed = false;

	private boolean notificationAllowed = false;

	private boolean alarmAllowed = false;

	/**
	 * Controls the share entry (group 4) of the row context menu.
	 */
	private boolean shareAllowed = true;

	/**
	 * When true the share action is forced into the toolbar with its icon; when false it is
	 * removed from the options menu.
	 */
	private boolean shareVisible = true;

	/**
	 * Visibility the blinker applies on its next tick.
	 */
	private boolean blinkVisible = false;

	/**
	 * The view fields below are looked up lazily and tolerate a missing view; trackTitleView and
	 * seekBar are reset to null in onStop so they are looked up again.
	 */
	private ImageButton playButton;

	private ImageButton pauseButton;

	private ImageButton stopButton;

	private SeekBar seekBar;

	private TextView currentTimeView;

	private TextView trackTitleView;

	/**
	 * Sets a sound once external storage may be written. type 1, 2 or 3 stands for ringtone,
	 * notification or alarm and doubles as the permission request code, so
	 * onRequestPermissionsResult can map the answer back to the sound type.
	 */
	private void setRingtoneWithPermission(int type, int position)
	{
		// Stored first because the answer arrives later, in a dialog listener,
		// onRequestPermissionsResult or onActivityResult, and those read these fields instead of
		// the arguments.
		pendingRequest = type;
		pendingItemIndex = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// The platform returns true here after an earlier denial, so an explanation is shown
			// before asking again.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							// The stored type is the request code, matching the cases in
							// onRequestPermissionsResult.
							ActivityCompat.requestPermissions(Radio190209.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequest);
							break;
						// Declining clears the pending request so a later callback has nothing to
						// act on.
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequest = -1;
							pendingItemIndex = -1;
							break;
						default:
							pendingRequest = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					// Dismissing the dialog with back or outside touch clears the pending request
					// as well.
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequest = -1;
						pendingItemIndex = -1;
					}
				});
			}
			else
			{
				// No explanation is needed, so ask at once; the pending fields stay set until
				// onRequestPermissionsResult clears them.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		}
		else
		{
			// Permission is already held; a type other than 1 to 3 does nothing here, but the
			// pending request is still cleared below.
			switch (type)
			{
			case 1:
				setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			}

			pendingRequest = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Asks the manager service to read the playlist JSON file, passing maxAge in milliseconds; the
	 * outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio190209.PlaylistManager.action.LOAD", null, Radio190209.this, Radio190209_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio190209_playlist.json");
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

	/**
	 * Handles the manager's broadcasts. A loaded playlist is installed, synced with the service,
	 * shown and written back with the current modes; a missing file triggers expansion from
	 * resources; an expanded playlist is installed without saving here because expandPlaylist asks
	 * the manager to save it; an ERROR_EXPANDING status only ends the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Evaluated before the playlist field is replaced, so it describes the previous list:
			// false without a service, true when the service holds no playlist at all, otherwise
			// whether the service's playlist matches the old one.
			boolean playing = audioService != null ? (audioService.getPlaylist() != null ? audioService.getPlaylist().matches(playlist) : true) : false;
			// The modes come from preferences, so a freshly loaded or expanded list takes the
			// user's stored choices rather than whatever the file or expander set.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			Playlist.ShuffleMode shuffleMode = getShuffleMode();

			String action = intent.getAction();

			if ("net.mivorio.dev278432.app406510.Radio190209.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				Playlist loadedPlaylist = Radio190209_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					// Freshly loaded playlists start with the repeat mode stored under
					// "REPEAT_MODE", OFF if none.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();
					// Saves the list back so the stored file carries the modes just applied.
					savePlaylistToFile();

					if (playing)
					{
						// playing can only be true with a service, so audioService is non-null
						// here.
						audioService.setPlaylist(playlist);
						audioService.playerType = AudioManager.STREAM_MUSIC;
					}

					updatePlaybackUi();

					// A service paused on this playlist keeps the elapsed time steady rather than
					// blinking.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
						{
							blinker.stop();
						}
					}
				}
			}
			else if ("net.mivorio.dev278432.app406510.Radio190209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved file, so the playlist is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("net.mivorio.dev278432.app406510.Radio190209.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				Playlist loadedPlaylist = Radio190209_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();

					if (playing)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = AudioManager.STREAM_MUSIC;
					}
				}

				// Runs whether or not a playlist arrived, so the refresh progress always ends with
				// this broadcast.
				stopRefreshProgress();
			}
			else if ("net.mivorio.dev278432.app406510.Radio190209.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{

			}
			else if ("net.mivorio.dev278432.app406510.Radio190209.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String outcome = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
				if (outcome != null)
				{
					// The STATUS extra must name a PlaylistStatus constant; valueOf throws for any
					// other string.
					PlaylistStatus status = PlaylistStatus.valueOf(outcome);
					switch (status)
					{
					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Copies the service's current track position and playback state into newPlaylist, then
	 * installs newPlaylist in the service under player type STREAM_MUSIC. Both callers assign the field
	 * playlist to newPlaylist first, so the matches() test below compares against the same object.
	 * If the service's playlist matches neither the field nor newPlaylist, the method returns
	 * without installing anything.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null)
			{
				// When the service already holds the field's playlist, only the playback state is
				// copied below, not the index.
				Playlist.prepare();
				if (!audioPlaylist.isEqualTo(playlist))
				{
					if (!audioPlaylist.matches(newPlaylist))
					{
						return;
					}

					// The service's index is kept only if it still points at the service's current
					// item; otherwise the current item is looked up in the new list, first as an
					// item and then by its uri.
					int index = audioPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = newPlaylist.indexOf(item);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(item.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					// An index of -1, for an item missing from the new list or no current item,
					// leaves the new list's own index unchanged.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copied in every case where the service had a playlist, including the
				// equal-playlist case skipped above.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = AudioManager.STREAM_MUSIC;
		}
	}

	/**
	 * The same listener serves OK and Cancel, so listeners switch on BUTTON_POSITIVE and
	 * BUTTON_NEGATIVE, while a back press or outside touch goes to cancelListener.
	 */
	private void showConfirmDialog(String question, DialogInterface.OnClickListener askListener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(question).setPositiveButton(android.R.string.ok, askListener).setNegativeButton(android.R.string.cancel, askListener).setOnCancelListener(cancelListener).create().show();
	}

	/** Ends a finished fetch, as showTrackInfo does first; the track info pieces call it. */
	void clearTrackInfo()
	{
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	/** New track info is shown from the top, as showTrackInfo does; the track info pieces call it. */
	void updateTrackInfoFields()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Receives a fetch result, either from the StreamInfoTask listener or directly with
	 * StreamInfo.unknown(). The UI work is posted to the handler, created on the main thread, so
	 * it runs there: the progress dialog is removed, the info fields are filled and dialog 2 is
	 * shown.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);

					String shoutcastInfo;
					// This is a reference comparison against StreamInfo.unknown(), not equals.
					if (info != null && info != StreamInfo.unknown())
					{
						// For example, title "Jazz FM" and song "Blue" give "Jazz FM", a blank
						// line, then "Blue"; an empty song title leaves just "Jazz FM".
						String sep = System.getProperty("line.separator");

						trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + sep + sep + info.getSongTitle() : item.title;
						// One line each for online status (status not 0 means online), current and
						// unique listeners, peak listeners, maximum listeners and bitrate.
						shoutcastInfo = "" + getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
								+ sep + getString(R.string.metadata_peak_listeners, info.peakListeners) + sep + getString(R.string.metadata_max_listeners, info.maxListeners) + sep
								+ getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						shoutcastInfo = "";
					}

					trackInfoShoutcast = shoutcastInfo;
					// Stream info has no artist, album or year, so blanking them makes
					// prepareTrackInfoDialog hide those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					// A live stream whose info could not be read has its uri remembered, so the
					// next request for the same uri shows the title at once instead of fetching
					// again.
					if (item.type.isLiveStream() && (info == null || info == StreamInfo.unknown()) && isNewHtml(item.uri))
					{
						lastBadHtml = item.uri;
					}
				}
			});
		}
	}

	/**
	 * Applies the mode to both the shown playlist and the service's playlist, then stores it under
	 * "PLAYLIST_MODE"; commit writes synchronously. A null or empty message shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}

		Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioPlaylist != null)
		{
			audioPlaylist.shuffleMode = mode;
		}

		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMsg != null && toastMsg.length() > 0)
		{
			showToast(toastMsg);
		}
	}

	/**
	 * The service receives the mode through its own setter rather than through its playlist; the
	 * mode is then stored under "REPEAT_MODE", which getRepeatMode and PlaylistManagerReceiver
	 * read back.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMsg != null && toastMsg.length() > 0)
		{
			showToast(toastMsg);
		}
	}

	/**
	 * Exactly one of play and pause is visible: pause only when playing is true and the service
	 * holds this playlist, play in every other case.
	 */
	private void updateControls(boolean playing)
	{
		boolean showPause = playing && isPlayingThisPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * volatile because it is written in a handler-posted runnable and read from onPrepareDialog;
	 * saved and restored under "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * Builds the share text, for example title "Song", album "A" and year "1999" give "Song (A,
	 * 1999)". Streams add a space and the path. With no title only the path is used, and with
	 * nothing to describe the result is empty.
	 */
	private String getListeningToText(AudioItem item)
	{
		String message = "";
		if (item != null)
		{
			String shareTitle = item.title;
			if (shareTitle != null && shareTitle.length() > 0)
			{
				String shareAlbum = item.album;
				String shareArtist = item.artist;
				String shareYear = item.year;

				boolean album = shareAlbum != null && shareAlbum.length() > 0;
				boolean artist = shareArtist != null && shareArtist.length() > 0;
				boolean year = shareYear != null && shareYear.length() > 0;

				// Parentheses are added only when at least one part exists; album, artist and year
				// are joined by ", " in that order, so title "Song" with only artist "B" gives
				// "Song (B)".
				if (album || artist || year)
				{
					shareTitle += " (";
					if (album)
					{
						shareTitle += shareAlbum;
						if (artist)
						{
							shareTitle += ", " + shareArtist;
						}
						if (year)
						{
							shareTitle += ", " + shareYear;
						}
					}
					else if (artist)
					{
						shareTitle += shareArtist;
						if (year)
						{
							shareTitle += ", " + shareYear;
						}
					}
					else if (year)
					{
						shareTitle += shareYear;
					}
					shareTitle += ")";
				}

				// Remote items get the uri appended after a space; local items share just the
				// title.
				if (item.isRemote())
				{
					message = shareTitle + (shareTitle.length() > 0 ? " " : "") + item.uri;
				}
				else
				{
					message = shareTitle;
				}
			}
			else
			{
				// With no title the uri alone is shared, and with no uri either the message stays
				// empty.
				String path = item.uri;
				if (path != null && path.length() > 0)
				{
					message = item.uri;
				}
			}
		}

		// An empty message stays empty rather than being wrapped, so callers can fall back to the
		// app name.
		return message.length() > 0 ? getString(R.string.listening_to, message) : "";
	}

	/**
	 * True for a non-null uri that differs from the last one whose stream info failed; null is
	 * never treated as new.
	 */
	private boolean isNewHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * From Android M on, writing system settings is granted in a system settings screen, so OK
	 * opens it for this package with request code 50 and onActivityResult resumes the stored
	 * request afterwards.
	 */
	private void showWriteSettingsDialog(int type, int position)
	{
		pendingRequest = type;
		pendingItemIndex = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequest = -1;
					pendingItemIndex = -1;
					break;
				default:
					pendingRequest = -1;
					pendingItemIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequest = -1;
				pendingItemIndex = -1;
			}
		});
	}

	/**
	 * Reuses a single Toast, created lazily with empty text, and only changes its text before
	 * showing it; null or empty messages are ignored.
	 */
	private void showToast(String msg)
	{
		if (msg != null && msg.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Hands the manager an empty template playlist (folder, source, shuffle mode from preferences,
	 * repeat OFF, class name as id) plus the resource ids of four parallel arrays: files, titles,
	 * descriptions and track types. The manager saves after expanding and answers with
	 * PLAYLIST_EXPANDED or ERROR, and the refresh progress starts meanwhile.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio190209.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio190209_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio190209/radio_playlist_135";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		// OFF only for the template; the PLAYLIST_EXPANDED handler replaces it with the stored
		// repeat mode.
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = this.getClass().getName();

		Radio190209_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Radio190209_track_files);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio190209_track_titles);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio190209_track_descriptions);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio190209_track_types);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio190209_playlist.json");
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshProgress();
	}

	/**
	 * The intent carries only the file name, so the playlist itself is passed through
	 * setCurrentPlaylist before the service starts.
	 */
	private void savePlaylistToFile()
	{
		Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio190209.PlaylistManager.action.SAVE", null, this, Radio190209_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio190209_playlist.json");
		Radio190209_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the position holds an
	 * item, the item is not a live stream and, for ringtones only, the device has phone hardware;
	 * any failure shows a long toast, otherwise SetRingtoneService receives the item, the folder
	 * and the type.
	 */
	private void setAsRingtone(int position, int type)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Registered for RINGTONE_SET and ERROR, but neither action triggers any work in this
	 * receiver.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Looks the view up on first use and does nothing if the layout has no such view.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * Created while the activity is constructed on the main thread, so posted runnables run there.
	 */
	private final Handler handler = new Handler();

	/**
	 * On connect, the service's playlist and the shown one are reconciled, then pending auto-play
	 * is tried. A non-empty matching service playlist replaces the field so both sides share one
	 * instance; an empty or missing one receives the field's playlist; a non-matching non-empty
	 * one is left alone.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			updatePlaybackUi();

			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
				{
					blinker.stop();
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist != null && audioPlaylist.size() != 0)
				{
					if (playlist.matches(audioPlaylist))
					{
						playlist = audioPlaylist;
						audioService.playerType = AudioManager.STREAM_MUSIC;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(audioPlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = AudioManager.STREAM_MUSIC;
					audioService.setAutoPlay(false);
				}

				// && binds tighter than ||: a stopped service always allows auto-play, a paused
				// one only when it holds another playlist, and a playing one never.
				boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
				// An explicit row from the launch intent wins over starting from the top, and both
				// flags are cleared so refreshAdapter does not start playback a second time.
				if (autoPlayIndex >= 0)
				{
					if (canAutoPlay)
					{
						playTrack(autoPlayIndex);
					}
					autoPlayIndex = -1;
					startPlaybackOnLoad = false;
					return;
				}

				// Starting from row 0 happens only on a fresh launch that did not come from a
				// notification.
				if (startPlaybackOnLoad)
				{
					if (canAutoPlay)
					{
						playTrack(0);
					}
					startPlaybackOnLoad = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only serviceBound is cleared; serviceBinding stays set from the bind call, so onStop
			// still unbinds.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// cacheService is cleared in onStop rather than here, and cacheClient is dropped on
			// disconnect.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			cacheService.switchCurrentFile("audio_cache.dat");
			cacheService.loadFileIfAvailable("Radio190209_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			cacheClient = null;
		}
	};

	/**
	 * Polls the service position once a second; it reposts itself only while the service is
	 * playing, so the chain ends by itself on pause or stop. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						// Reposted on the seek bar when it exists, otherwise on the time view.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Default until applyThemeColors replaces it with a theme or toolbar colour.
	 */
	private int controlColor = 0xDFFFFFFF;

	private int accentColor = 0xDFFFFFFF;

	/**
	 * Set in onCreate; playTrack and the receivers read the PlaylistAdapter back from it.
	 */
	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * Moves the playlist to index, then, when the adapter has an item there and the service is
	 * known, gives the service the playlist and starts its play action with TRACK_INDEX. The index
	 * is set even when no item is found and nothing is sent.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = AudioManager.STREAM_MUSIC;
				audioService.setAutoPlay(false);

				Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio190209.this, audioService.getClass());
				playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", index);
				startService(playIntent);

				// Dropping the cached view makes the next updatePlaybackUi set the title from the
				// service's now-playing text.
				trackTitleView = null;
				if (!serviceBound)
				{
					serviceBinding = true;
					// The same play intent is used to bind when no connection exists yet, and
					// onServiceConnected then refreshes the UI.
					bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * Maps the three RingtoneManager types to their labels; any other value throws
	 * IllegalArgumentException, so callers pass only those constants.
	 */
	private String getTypeName(int type)
	{
		int resourceId;

		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			resourceId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resourceId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resourceId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resourceId);
	}

	/**
	 * True when no TelephonyManager is available or it reports a phone type other than
	 * PHONE_TYPE_NONE; a device without a phone radio returns false.
	 */
	private boolean isPhone()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean enabled = true;

	private Toast toast = null;

	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Order of setup: toolbar title, inflation of the control bar, button listeners, the list,
	 * restored state, launch extras, then the playlist, which is loaded, built inline or left to a
	 * manager already busy, and finally volume stream, ad and colours.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		boolean fromNotification = false;

		setToolbarTitle(R.string.Radio190209_activity_title);

		android.view.ViewStub stub = (android.view.ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the id the inflated root has in its own layout instead of giving it a
			// new one.
			stub.setInflatedId(android.view.View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean trackInfoPending = false;

		if (appNameResId == -1)
		{
			appNameResId = AppUtils.getAppNameResId(this);
		}

		// These keys mirror onSaveInstanceState; trackInfoPending is true when a fetch was under
		// way or the info dialog was showing.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoPending = pendingTrackItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				// Restores the title text that was on screen before recreation.
				setTrackTitle(statusText);
			}
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			if (savedInstanceState == null)
			{
				// Read only on a fresh launch, so recreating the activity does not replay the
				// requested track.
				autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			}
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Starting from the top is wanted only on a fresh launch not opened from a notification.
		startPlaybackOnLoad = savedInstanceState == null && !fromNotification;

		// When the manager is idle the playlist is loaded or built here; when it is busy, its
		// broadcast delivers the playlist later.
		if (!Radio190209_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio190209_track_types, R.array.Radio190209_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Max age is 0 when the track info dialog is involved, otherwise 24 * 60 * 60 *
				// 1000 = 86,400,000 ms (one day).
				loadPlaylist(showingTrackInfo || trackInfoPending ? 0 : 24L * 60 * 60 * 1000);
			}
			else
			{
				// Non-expandable lists are built synchronously from the four resource arrays
				// without the manager; this path uses repeat OFF, not the stored repeat mode.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Radio190209/radio_playlist_135";

				Playlist.PlaylistExpander withTracks = expander.addTracks(this, R.array.Radio190209_track_files, R.array.Radio190209_track_titles, R.array.Radio190209_track_descriptions,
						R.array.Radio190209_track_types);

				withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
				withTracks.shuffleMode = getShuffleMode();
				withTracks.repeatMode = Playlist.RepeatMode.OFF;
				withTracks.id = this.getClass().getName();

				playlist = withTracks.build();

				refreshAdapter();
			}
		}
		else
		{
			// After recreation these flags came from the bundle; on a fresh launch they are
			// computed so the refresh action appears for expandable lists.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio190209_track_types, R.array.Radio190209_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Progress is shown only while the manager is expanding, not while it is loading.
			if (Radio190209_PlaylistManager.isExpanding(this))
			{
				startRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}

		// -1 asks applyThemeColors to take colours from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Sound type 1 to 3 of a request waiting for a permission answer, or -1; it is also the
	 * permission request code.
	 */
	private int pendingRequest = -1;

	/**
	 * Row position that request applies to, or -1.
	 */
	private int pendingItemIndex = -1;

	private int rotation = -1;

	/**
	 * With color -1 the control colour comes from the toolbar theme's text colour; if the theme
	 * attribute resolves to 0 the previous controlColor stays. The accent colour is derived from
	 * the theme with controlColor as its default, then play, pause and stop are tinted with SRC_IN
	 * and the title and time text recoloured.
	 */
	private void applyThemeColors(int color)
	{
		if (color == -1)
		{
			final int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				Context wrapped = ThemeUtils.getThemedContext(this, themeId);
				color = ThemeUtils.getTextColor(wrapped);
				controlColor = color;
			}
		}
		else
		{
			controlColor = color;
		}

		accentColor = controlColor;

		final int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			Context wrapped = ThemeUtils.getThemedContext(this, themeId);
			accentColor = ThemeUtils.getAccentColor(wrapped, controlColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(controlColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(controlColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null)
		{
			title.setTextColor(controlColor);
		}

		TextView time = (TextView) findViewById(R.id.time_current);
		if (time != null)
		{
			time.setTextColor(controlColor);
		}

		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null)
		{
			stop.setColorFilter(controlColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * A title colour of -1 leaves the bar background unchanged; a body colour of -1 makes
	 * applyThemeColors fall back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int titleColor, int bodyTextColor)
	{
		if (titleColor != -1)
		{
			toolbarColor = titleColor;
			LinearLayout bar = (LinearLayout) findViewById(R.id.music_controls);
			if (bar != null)
			{
				bar.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(bodyTextColor);
	}

	/**
	 * The AudioService is bound with the START action and player type STREAM_MUSIC unless a bind is already
	 * done or pending. Each receiver is registered only while its field is null, and onStop
	 * unregisters it and nulls it, so registrations stay paired.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// Refreshed on every start from PodcastPreferences.
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this, AudioService.class);
			intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
			Radio190209.this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBindRequested)
		{
			// Holds bindService's result, so a refused bind is retried on the next onStart.
			cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, Radio190209.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.Radio190209.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev278432.app406510.Radio190209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev278432.app406510.Radio190209.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev278432.app406510.Radio190209.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev278432.app406510.Radio190209.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Refreshes the controls immediately with whatever service reference is still held; the
		// connection callback refreshes again once the bind completes.
		updatePlaybackUi();
	}

	/**
	 * Acts only when the service holds this playlist. The title is set only when the view is not
	 * yet cached (after onStop or playTrack cleared it), the time is shown, the polling chain is
	 * restarted while playing, and the play and pause buttons are updated.
	 */
	private void updatePlaybackUi()
	{
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

				if (audioService.isPlaying() && currentTimeView != null)
				{
					// Removing first keeps a single polling chain on this view when this method
					// runs repeatedly.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				setCurrentTimeText("0:00");
			}

			updateControls(audioService.isPlaying());
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * On return from the stopped state, an expandable playlist is refreshed to match the manager:
	 * an EXPANDED status expands again, SAVED reloads with a one-day max age (86,400,000 ms), and
	 * any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Radio190209_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(24L * 60 * 60 * 1000);
			}
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Stores the scroll row, playback state and current index before the screen goes to the
		// background.
		saveListPosition();

		retainingInstance = false;
	}

	/**
	 * Releases everything onStart set up: the playlist is saved unless the manager is already
	 * saving or expanding, the cache sync is cancelled, both services are unbound, the three
	 * receivers are unregistered and cached views are dropped.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Radio190209_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylistToFile();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBinding)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBindRequested)
		{
			unbindService(cacheConnection);
			cacheBindRequested = false;
			cacheServiceBound = false;
			cacheService = null;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		// Ends the progress and clears any deferred progress request, so it does not reappear
		// later.
		stopRefreshProgress();
	}

	@Override
	public void onDestroy()
	{
		// Cancelled before super.onDestroy so no fetch result reaches a destroyed activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		blinker.stop();
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Checks every playlist item's cache record against the files on disk and the service's
	 * playback, in the background; it returns whether any record changed, and onPostExecute then
	 * redraws the list. owner must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio190209 owner;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean modified = false;

			if (owner.playlist != null && owner.cacheService != null)
			{
				// Queued downloads are started only while on Wi-Fi.
				boolean wifi = NetworkState.isWifi();

				if (owner.audioService != null)
				{
					// isPlaying means the service holds this playlist, not that audio is running;
					// otherwise an empty item is compared.
					boolean isPlaying = owner.playlist.matches(owner.audioService.getPlaylist());
					AudioItem currentItem = isPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();

					for (int i = 0, size = owner.playlist.size(); i < size && !isCancelled(); i++)
					{
						AudioItem item = owner.playlist.getItem(i);
						if (item != null)
						{
							String filePath = item.uri;
							boolean same = item.isSameAs(currentItem);

							if (owner.cacheService.isTracked(filePath))
							{
								CacheItem cacheItem = owner.cacheService.getCacheItem(filePath);
								// A record flagged as cached whose file is gone loses the flag.
								if (cacheItem.cached)
								{
									boolean exists = owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
											? new File(owner.cacheService.getCachedPath(cacheItem.fileName)).exists()
											: false;

									if (!exists)
									{
										owner.cacheService.setItemFlag(filePath, false);
										modified = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean exists = owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
											? new File(owner.cacheService.getCachedPath(cacheItem.fileName)).exists()
											: false;

									if (exists)
									{
										owner.cacheService.setItemFlag(filePath, true);
									}
									else
									{
										owner.cacheService.setItemStatus(filePath, CacheItem.CacheState.NONE);
									}

									modified = true;
								}

								CacheItem.CacheState status = cacheItem.state;
								// Only downloadable items that are not live streams are fetched.
								if (wifi && status == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										owner.cacheService.downloadDefault(item.uri);
									}
								}
								else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
								{
									if (!isPlaying || !same)
									{
										owner.cacheService.setItemStatus(filePath, CacheItem.CacheState.STOPPED);
										modified = true;
									}
								}
							}

							// Runs whether or not the path was tracked: the current item's record
							// mirrors the service as STREAMING, PLAYING or PAUSED.
							if (isPlaying && same)
							{
								if (owner.audioService.isPlaying())
								{
									if (owner.audioService.isStreaming())
									{
										owner.cacheService.setItemStatus(filePath, CacheItem.CacheState.STREAMING);
									}
									else
									{
										owner.cacheService.setItemStatus(filePath, CacheItem.CacheState.PLAYING);
									}

									modified = true;
								}
								else if (owner.audioService.isPaused())
								{
									owner.cacheService.setItemStatus(filePath, CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service only the file checks run; no playback states are changed.
					for (int i = 0, size = owner.playlist.size(); i < size && !isCancelled(); i++)
					{
						AudioItem item = owner.playlist.getItem(i);
						if (item != null)
						{
							String filePath = item.uri;

							if (owner.cacheService.isTracked(filePath))
							{
								CacheItem cacheItem = owner.cacheService.getCacheItem(filePath);
								if (cacheItem.cached)
								{
									boolean exists = owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
											? new File(owner.cacheService.getCachedPath(cacheItem.fileName)).exists()
											: false;

									if (!exists)
									{
										owner.cacheService.setItemFlag(filePath, false);
										modified = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean exists = owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
											? new File(owner.cacheService.getCachedPath(cacheItem.fileName)).exists()
											: false;

									if (exists)
									{
										owner.cacheService.setItemFlag(filePath, true);
									}
									else
									{
										owner.cacheService.setItemStatus(filePath, CacheItem.CacheState.NONE);
									}

									modified = true;
								}
							}
						}
					}
				}
			}

			return modified;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// doInBackground always returns a Boolean, so this cast holds; the whole list is
			// redrawn because changes are not tracked per row.
			Boolean modified = (Boolean) result;
			if (!isCancelled() && modified)
			{
				if (owner.recyclerView != null)
				{
					android.support.v7.widget.RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio190209_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Static, so every instance of this activity shares one checker.
	 */
	private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Inflates the radio menu, forces share into the toolbar or removes it, and keeps refresh only
	 * when needRefreshAction is set; a progress request made before the menu existed is started
	 * now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareVisible)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshPending)
			{
				startRefreshProgress();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		boolean result = super.onCreateOptionsMenu(inflater, menu, true);

		return result;
	}

	/**
	 * Refresh menu item whose action view is expanded while a refresh runs and collapsed when it
	 * ends; null when the menu has no refresh action.
	 */
	private MenuItem refreshItem;

	/**
	 * Set when progress was requested before refreshItem existed; saved as
	 * "StartProgressWhenActionReady" and honoured in onCreateOptionsMenu.
	 */
	private boolean refreshPending;

	/**
	 * True for expandable playlists; decides whether the refresh action stays in the menu.
	 */
	private boolean needRefreshAction;

	private void startRefreshProgress()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			refreshPending = false;
		}
		else
		{
			refreshPending = true;
		}
	}

	/**
	 * Clears the deferred request even without a menu item, so a later onCreateOptionsMenu does
	 * not start progress again.
	 */
	private void stopRefreshProgress()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshPending = false;
	}

	/**
	 * Returns true for handled items and otherwise defers to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			// The scroll row is saved before the list is rebuilt, so refreshAdapter can scroll
			// back to it.
			saveListPosition();
			expandPlaylist();
			getEventPrefix();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Refresh", "Radio190209");
			handled = true;
			break;
		case R.id.share:
			String message = "";
			// The service's now-playing text is preferred, unless it is empty or equals the
			// no_track string; a remote current item adds a space and its uri.
			if (audioService != null && audioService.hasTrack())
			{
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
				{
					message = getString(R.string.listening_to, title);
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null)
				{
					if (currentItem.isRemote())
					{
						if (message.length() > 0)
						{
							message += " ";
						}
						message += currentItem.uri;
					}
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				// Without a service track, the playlist's current item is described by
				// getListeningToText.
				message = getListeningToText(playlist.getCurrentItem());
			}

			if (message.length() == 0)
			{
				// Falls back to naming the app when nothing else produced text.
				message = getString(R.string.listening_to, AppUtils.getAppName(this, Radio190209.this.appNameResId));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(intent);

			handled = true;
			break;
		// Repeat choices are applied only when a playlist exists.
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if (audioService != null)
			{
				Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(playIntent);
			}
			handled = true;
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0)
		{
			return;
		}

		playTrack(position);
		getEventPrefix();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio190209");
	}

	/**
	 * Each entry uses its group id for the action and its item id for the row position, which
	 * onContextItemSelected reads back. The track info entry needs an item, and the ringtone entry
	 * also needs phone hardware.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);

				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && isPhone())
			{
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed)
			{
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed)
			{
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed)
			{
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected void onUserLeaveHint()
	{

	}

	/**
	 * The item id is the row position and the group id selects the action; an id of -1 or an
	 * unknown group goes to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = true;

		int id = item.getItemId();
		if (id != -1)
		{
			Intent intent = null;
			int category = item.getGroupId();

			switch (category)
			{
			case 6:
				final AudioItem audioItem = playlist != null ? playlist.getItem(id) : null;
				if (audioItem != null)
				{
					pendingTrackItem = audioItem;
					// Dialog 3 shows progress while onPrepareDialog fetches this item's info.
					showDialog(3);
				}
				break;
			case 1:
				if (ringtoneAllowed)
				{
					// Write-settings access is checked first; without it the settings screen is
					// opened, and the storage permission is handled afterwards by
					// setRingtoneWithPermission.
					if (canWriteSettings())
					{
						setRingtoneWithPermission(1, id);
					}
					else
					{
						showWriteSettingsDialog(1, id);
					}
				}
				break;
			case 2:
				if (notificationAllowed)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(2, id);
					}
					else
					{
						showWriteSettingsDialog(2, id);
					}
				}
				break;
			case 3:
				if (alarmAllowed)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(3, id);
					}
					else
					{
						showWriteSettingsDialog(3, id);
					}
				}
				break;
			case 4:
				if (shareAllowed)
				{
					int resId = 0;
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(id);
						if (trackItem != null)
						{
							String message = getListeningToText(trackItem);

							// An item with nothing to describe is shared as the app name.
							if (message.length() == 0)
							{
								message = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						}
						else
						{
							resId = R.string.error_could_not_get_selected_item;
						}
					}
					else
					{
						resId = R.string.error_no_playlist;
					}
					if (resId != 0)
					{
						Toast.makeText(Radio190209.this, resId, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			default:
				switch (category)
				{
				// Groups 14 and 15 play the row, like a tap on it.
				case 14:
				case 15:
					playTrack(id);
					getEventPrefix();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio190209");
					break;
				// Pause, and stop in group 17, act only when the row is the current item of the
				// playlist the service holds.
				case 16:
					if (audioService != null && playlist != null)
					{
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
						{
							audioService.playerType = AudioManager.STREAM_MUSIC;
							audioService.setAutoPlay(false);
							Intent playIntent = new Intent(audioService.getPauseAction(), null, Radio190209.this, audioService.getClass());
							startService(playIntent);
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null)
					{
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
						{
							audioService.playerType = AudioManager.STREAM_MUSIC;
							audioService.setAutoPlay(false);
							Intent playIntent = new Intent(audioService.getStopAction(), null, Radio190209.this, audioService.getClass());
							startService(playIntent);
						}
					}
					break;
				// Cancels a cache download for the row's uri, only while the cache service is
				// bound.
				case 13:
					if (playlist != null && cacheService != null)
					{
						AudioItem trackItem = playlist.getItem(id);
						if (trackItem != null)
						{
							cacheService.cancelDownload(trackItem.uri);
						}
					}
					break;
				case 19:
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(id);
						if (trackItem != null)
						{
							// Deletes through the bound cache service, or through an intent that
							// starts AudioCacheService when it is not bound.
							if (cacheService != null)
							{
								cacheService.deleteCachedFile(trackItem.uri);
							}
							else
							{
								Intent deleteIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", trackItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				// Downloads without auto-play, only for downloadable items that are not live
				// streams.
				case 12:
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(id);
						if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.downloadDefault(trackItem.uri);
							}
							else
							{
								Intent downloadIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", trackItem.uri);
								downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				// Downloads the row and then plays it: the service's PLAY intent, with index,
				// playlist id, manager prefix, title and a PendingIntent that reloads the
				// playlist, is wrapped in a PendingIntent and given to the cache service or sent
				// with a DOWNLOAD intent.
				case 11:
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(id);
						if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
						{
							// Each PendingIntent gets its own request code from
							// RequestCodes.next(), so the play and load intents do not replace
							// each other.
							int requestCode = RequestCodes.next();

							Playlist pl = playlist;
							String title = trackItem.title;

							Intent playTrackIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null, Radio190209.this, AudioService.class);
							playTrackIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", id);
							playTrackIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
							if (pl != null)
							{
								playTrackIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", pl.id);
							}

							playTrackIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX", Radio190209_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
							{
								playTrackIntent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", title);
							}

							Intent loadIntent = Radio190209_PlaylistManager.createLoadIntent(this, "Radio190209_playlist.json");
							playTrackIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

							PendingIntent playIntent = PendingIntent.getService(this, requestCode, playTrackIntent, 0);
							if (playIntent != null)
							{
								if (cacheService != null)
								{
									cacheService.downloadFile(trackItem.uri, false, true, playIntent);
								}
								else
								{
									Intent downloadIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", trackItem.uri);
									downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
									downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", playIntent);
									startService(downloadIntent);
								}

								getEventPrefix();
								getActivityTitleForAnalytics();
								Analytics.logEvent("Radio", "Play", "Radio190209");
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				// Restarts the row: if it is the service's current item, playback stops and its
				// saved progress is reset to 0; otherwise only the progress is reset, and only
				// while the cache service is bound.
				case 18:
					if (audioService != null && playlist != null)
					{
						boolean restarted = false;
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
						{
							audioService.playerType = AudioManager.STREAM_MUSIC;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if (cacheService != null)
							{
								cacheService.setItemProgress(playlist.getUri(id), 0);
							}
							restarted = true;
						}
						else if (cacheService != null)
						{
							cacheService.setItemProgress(playlist.getUri(id), 0);
							restarted = true;
						}

						if (restarted)
						{
							android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				default:
					handled = false;
					break;
				}
				break;
			}

			if (handled)
			{
				return true;
			}

			return super.onContextItemSelected(item);
		}

		return super.onContextItemSelected(item);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Stores the keys onCreate reads back. The scroll offset is read from the dialog's scroll view
	 * only while the info dialog shows; otherwise it is not stored and restores as 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null)
			{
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
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Store status text
		outState.putString("StatusText", statusText);
	}

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoShoutcast;

	int trackInfoScrollY;

	String trackInfoYear;

	/**
	 * Inflated each time onCreateDialog builds dialog 2; prepareTrackInfoDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;

	/**
	 * Builds the two managed dialogs: 3 is an indeterminate progress dialog whose cancellation
	 * cancels the fetch, and 2 is the info view whose OK button or cancellation clears
	 * showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
		case 3:
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Acts only while a fetch is running; after a result arrived the field is
					// already null.
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(3);
					}
				}
			});
			return dialog;
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					showingTrackInfo = false;
				}
			});
			return builder.create();
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Runs before each display of a managed dialog. For dialog 3 the fetch is chosen by kind:
	 * StreamInfoTask for live streams not known to fail, AssetInfoTask for assets, RemoteInfoTask
	 * otherwise; a live stream whose uri last failed goes straight to showTrackInfo with unknown
	 * info.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
		case 3:
			final AudioItem item = pendingTrackItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					boolean needsNewInfo = isNewHtml(item.uri);
					if (needsNewInfo)
					{

						pendingTrackItem = item;
						final StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener()
						{
							@Override
							public void onStreamInfo(final StreamInfo info)
							{
								showTrackInfo(item, info);
							}
						};

						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
						task.execute(item.uri);
					}
					else
					{
						showTrackInfo(item, StreamInfo.unknown());
					}
				}
				else
				{
					pendingTrackItem = item;
					final TrackInfoCallback listener = new Radio190209TrackInfoCallback(this, item);

					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;

						try
						{
							String fullAssetPath = item.uri;
							// With no playlist the fixed folder is used; an empty folder leaves
							// the uri as the path, so folder "Radio190209/radio_playlist_135" and
							// uri "a.mp3" give "Radio190209/radio_playlist_135/a.mp3".
							String folder = playlist != null ? playlist.folder : "Radio190209/radio_playlist_135";
							if (folder != null && !"".equals(folder))
							{
								fullAssetPath = folder + "/" + fullAssetPath;
							}
							AssetFileDescriptor fd = getAssets().openFd(fullAssetPath);
							task.execute(fd);
						}
						catch (IOException error)
						{
							// The asset could not be opened, so the fetch state is cleared and the
							// dialog is removed in a posted runnable, which runs after the dialog
							// now being prepared is shown.
							error.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);
									}
								});
							}
						}
					}
					else
					{
						RemoteInfoTask task = new RemoteInfoTask(listener);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			}
			else
			{
				// With no item to fetch the progress dialog is removed, again through a posted
				// runnable.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);
						}
					});
				}
			}
			break;
		case 2:
			prepareTrackInfoDialog();
			break;
		}
	}

	/** Fills dialog 2; onPrepareDialog and the track info pieces call it. */
	void prepareTrackInfoDialog()
	{
			// Acts only while the info dialog should show; the title falls back to
			// track_has_no_title, and each of artist, album, year, stream info and description
			// shows its heading, line and text only when its value is non-empty and hides all
			// three otherwise.
			if (showingTrackInfo)
			{
				if (trackInfoView != null)
				{
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View archorTag = trackInfoView.findViewById(R.id.artist_heading);
					View lineTag = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (archorTag != null)
						{
							archorTag.setVisibility(View.VISIBLE);
						}
						if (lineTag != null)
						{
							lineTag.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (archorTag != null)
						{
							archorTag.setVisibility(View.GONE);
						}
						if (lineTag != null)
						{
							lineTag.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					archorTag = trackInfoView.findViewById(R.id.album_heading);
					lineTag = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (archorTag != null)
						{
							archorTag.setVisibility(View.VISIBLE);
						}
						if (lineTag != null)
						{
							lineTag.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (archorTag != null)
						{
							archorTag.setVisibility(View.GONE);
						}
						if (lineTag != null)
						{
							lineTag.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					archorTag = trackInfoView.findViewById(R.id.year_heading);
					lineTag = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (archorTag != null)
						{
							archorTag.setVisibility(View.VISIBLE);
						}
						if (lineTag != null)
						{
							lineTag.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (archorTag != null)
						{
							archorTag.setVisibility(View.GONE);
						}
						if (lineTag != null)
						{
							lineTag.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					archorTag = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineTag = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (archorTag != null)
						{
							archorTag.setVisibility(View.VISIBLE);
						}
						if (lineTag != null)
						{
							lineTag.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (archorTag != null)
						{
							archorTag.setVisibility(View.GONE);
						}
						if (lineTag != null)
						{
							lineTag.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					archorTag = trackInfoView.findViewById(R.id.description_heading);
					lineTag = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (archorTag != null)
						{
							archorTag.setVisibility(View.VISIBLE);
						}
						if (lineTag != null)
						{
							lineTag.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (sv != null)
							{
								// Posted so the saved offset is applied after the description text
								// has been laid out.
								sv.post(new Runnable()
								{
									@Override
									public void run()
									{
										sv.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (archorTag != null)
						{
							archorTag.setVisibility(View.GONE);
						}
						if (lineTag != null)
						{
							lineTag.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
	}

	/**
	 * Last text given to setTrackTitle, kept even without a view; saved as "StatusText" and
	 * compared with the no_track string before blanking the title on stop.
	 */
	private String statusText;

	private void setTrackTitle(String text)
	{
		statusText = text;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Ignores every broadcast unless the service holds this playlist. A state change updates the
	 * buttons, the blinker and the time label and redraws the list; position broadcasts update the
	 * seek bar and time; text and error broadcasts replace the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Never changed before the Preparing case uses it, so preparing resets the seek bar to
			// 0.
			int progress = 0;

			if (!isPlayingThisPlaylist())
			{
				return;
			}

			String action = intent.getAction();

			if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");

				// The STATE extra must name a PlaybackState constant, since valueOf throws
				// otherwise.
				switch (AudioService.PlaybackState.valueOf(stateString))
				{
				case Playing:
					updatePlaybackUi();
					updateControls(true);
					if (blinker != null && currentTimeView != null)
					{
						blinker.start();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				case Paused:
					updateControls(false);
					if (blinker != null)
					{
						blinker.stop();
					}
					break;
				case Stopped:
					if (seekBar == null)
					{
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}

					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}

					setCurrentTimeText("0:00");
					updateControls(false);
					if (blinker != null && currentTimeView != null)
					{
						blinker.start();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					// Blanks the title on stop unless it already reads no_track.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}
					break;
				case Preparing:
					if (audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					updateControls(true);
					if (blinker != null && currentTimeView != null)
					{
						blinker.start();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null)
					{
						seekBar.setProgress(progress);
					}

					setCurrentTimeText("0:00");
					break;
				default:
					break;
				}

				android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// Missing positions default to 0; the time label is updated whether or not the
					// seek bar exists.
					progress = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
				else
				{
					progress = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			}
			else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					// Empty text is shown as no_track; non-empty text is blanked while the service
					// is stopped, unless the title already shows no_track.
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action))
			{

			}
			else if ("net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Creates the PlaylistAdapter only once and afterwards just swaps its playlist, then scrolls
	 * to the saved row. Pending auto-play fires only if the service is stopped, or is paused on a
	 * different playlist. && binds tighter than ||, so a stopped service triggers it regardless of
	 * which playlist it holds.
	 */
	private void refreshAdapter()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio190209));
			}
			else
			{
				PlaylistAdapter plA = (PlaylistAdapter) recyclerView.getAdapter();
				if (plA != null)
				{
					plA.setPlaylist(playlist);
				}
			}

			// Scrolls to the row saved by saveListPosition once the data is in place.
			restoreListPosition();

			if (playlist != null && audioService != null)
			{
				if (autoPlayIndex >= 0)
				{
					boolean playing = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped() || audioService.isPaused() && !playing)
					{
						playTrack(autoPlayIndex);
					}
					autoPlayIndex = -1;
				}
				else if (startPlaybackOnLoad)
				{
					boolean playing = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped() || audioService.isPaused() && !playing)
					{
						playTrack(0);
					}
				}
				else
				{
					// With nothing pending there is nothing to clear.
					return;
				}

				// Cleared after one attempt, whether or not playback started.
				startPlaybackOnLoad = false;
			}
		}
	}

	/**
	 * Holds the shuffle and repeat modes, separate from the activity-private preferences that hold
	 * the list position.
	 */
	private SharedPreferences getPlayerPreferences()
	{
		return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored mode wins; only when nothing is stored does it fall back to the shown playlist,
	 * then the service, then SEQUENTIAL. valueOf never returns null but throws on an unknown
	 * stored name.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences prefs = getPlayerPreferences();
		String saved = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode result = saved != null ? Playlist.ShuffleMode.valueOf(saved) : null;
		if (result == null)
		{
			if (playlist != null)
			{
				result = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				result = audioService.getShuffleMode();
			}
			else
			{
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * OFF when nothing is stored; an unknown stored name makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getPlayerPreferences();
		String modeName = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
		return modeName != null ? Playlist.RepeatMode.valueOf(modeName) : Playlist.RepeatMode.OFF;
	}

	/**
	 * Reads the row saved in the activity's private preferences, 0 if none was saved.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int pos = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(pos);
			}
		}
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible, and, with a playlist,
	 * its playback state name and current index.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == -1)
			{
				pos = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", pos);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Request codes 1 to 3 are the sound types used by setRingtoneWithPermission; an empty
	 * grantResults array, as when the request is interrupted, sets nothing. The pending request is
	 * cleared for every code, including ones passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingRequest = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Code 50 is the return from the write-settings screen; the result code is ignored and access
	 * is checked again, continuing to the storage permission when it is now granted and a request
	 * is pending.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent intent)
	{
		switch (requestCode)
		{
		case 50:
			if (canWriteSettings())
			{
				if (pendingRequest != -1 && pendingItemIndex != -1)
				{
					setRingtoneWithPermission(pendingRequest, pendingItemIndex);
				}
			}
			else
			{
				pendingRequest = -1;
				pendingItemIndex = -1;
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Below Android M no runtime check exists, so access is assumed.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set during a configuration change and reset in onPause.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	private boolean retainingInstance;

	/**
	 * Play hands the playlist to the service and starts its current index, or 0 without a
	 * playlist; next and previous go to the service when it holds this playlist, otherwise they
	 * move the local index and redraw the list.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			switch (id)
			{
			case R.id.play:
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = AudioManager.STREAM_MUSIC;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio190209.this, audioService.getClass());
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", index);
					playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
					startService(playIntent);
					getEventPrefix();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio190209");
				}
				break;
			case R.id.indicator_repeat:
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
				// new mode.
				switch (repeatMode)
				{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				break;
			case R.id.indicator_shuffle:
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not the
				// playlist's.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
				}

				break;
			case R.id.next:
				// isPlayingThisPlaylist also guarantees that audioService is non-null here.
				if (isPlayingThisPlaylist())
				{
					Intent playIntent = new Intent(audioService.getNextAction(), null, Radio190209.this, audioService.getClass());
					startService(playIntent);
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.prev:
				if (isPlayingThisPlaylist())
				{
					Intent playIntent = new Intent(audioService.getPreviousAction(), null, Radio190209.this, audioService.getClass());
					startService(playIntent);
				}
				else if (playlist != null)
				{
					playlist.previous();

					android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.pause:
				if (audioService != null)
				{
					Intent playIntent = new Intent(audioService.getPauseAction(), null, Radio190209.this, audioService.getClass());
					startService(playIntent);
				}
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent playIntent = new Intent(audioService.getStopAction(), null, Radio190209.this, audioService.getClass());
					startService(playIntent);
				}
				break;
			}
		}
	}

	/**
	 * True when the service holds a playlist matching the shown one, whether or not audio is
	 * actually playing.
	 */
	private boolean isPlayingThisPlaylist()
	{
		boolean result = audioService != null
				&& playlist != null
				&& playlist.matches(audioService.getPlaylist());

		return result;
	}

	private static boolean isExternalStorageMounted()
	{
		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		return "mounted".equals(android.os.Environment.getExternalStorageState());
	}

	private static String getEventPrefix()
	{
		// Returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	public void onBackPressed()
	{

		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Loads the content ad again once the base class signals a delayed load.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

}
