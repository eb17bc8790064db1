/*
 * Runs a radio playlist screen: it shows the tracks in a RecyclerView and controls playback
 * through a bound AudioService. It also binds an AudioCacheService for downloads and sends load,
 * expand and save requests to Radio77674_PlaylistManager. Answers come back as local broadcasts,
 * which three receivers handle; they are registered in onStart and removed in onStop, alongside
 * both service bindings. The playlist field is shared by the list adapter, the playback service
 * and the playlist manager. Whichever of setupList and onServiceConnected first has both a
 * playlist and a service uses up the pending auto-play request. Track info runs through two
 * managed dialogs: dialog 3 shows progress while a background task does the lookup, and dialog 2
 * shows the result from the trackInfo fields.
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

public class Radio77674 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Preference keys in the getPrefs() file; the values are enum names written with name() and
	 * read back with valueOf.
	 */
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	private static boolean ENABLED = true;

	/**
	 * Shared by every instance; isParentReachable asks it whether the "material" parent can be
	 * reached.
	 */
	private static MivorioActivity.ParentChecker PARENT_HELPER = new MivorioActivity.ParentChecker();

	private int toolbarColor;

	private PlaylistManagerReceiver playlistReceiver;

	private SetRingtoneReceiver ringtoneReceiver;

	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Each of these flags gates one context menu entry when the menu is built and again when the
	 * chosen entry is handled, so turning a flag off hides the entry and also ignores it.
	 */
	private boolean ringtoneAllowed = false;

	private boolean notificationAllowed = false;

	private boolean alarmAllowed = false;

	private boolean shareAllowed = true;

	private boolean shareMenuVisible = true;
	
	/**
	 * Phase of the elapsed-time blink; it starts false, so the first tick hides the view and the
	 * next one shows it again.
	 */
	private boolean titleBlinkOn = false;

	// Blinks the elapsed time while playback is paused
	private Blinker titleBlinker = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (titleBlinkOn)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	/**
	 * Root view of dialog 2, inflated once in onCreateDialog; resetTrackInfo and
	 * onSaveInstanceState search it for the section views and the scroll position.
	 */
	private View trackInfoView;

	/**
	 * Last text given to setTrackTitle; it is saved and restored so the title line survives
	 * recreation.
	 */
	private String statusText;

	/**
	 * Scroll offset of the track info dialog; it is reset to 0 for each new result and restored
	 * after the description is laid out.
	 */
	int trackInfoScrollY;

	/**
	 * The trackInfo strings are what dialog 2 displays; fillTrackInfo sets them, and they are
	 * saved in the instance state so the dialog can be rebuilt after rotation.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * Compared with an item URI in isNewTrackInfo to decide whether a live stream needs a fresh
	 * lookup; it is saved under "LastBad7Html".
	 */
	volatile String lastTrackInfoHtml;

	/**
	 * Set while dialog 3 runs a lookup; it is saved as a parcelable, so after recreation onCreate
	 * treats a non-null value as a lookup still in progress.
	 */
	AudioItem pendingItem;

	/**
	 * Background lookup started by onPrepareDialog; it is cancelled when dialog 3 is cancelled or
	 * the activity is destroyed, and cleared when a result arrives.
	 */
	TrackInfoTask pendingTask;

	boolean showingTrackInfo;

	/**
	 * Created while the activity is constructed, so posted runnables run on the main thread;
	 * dialog changes go through it.
	 */
	private final Handler handler = new Handler();

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;

	/**
	 * Set when the refresh progress has to show before the options menu exists;
	 * onCreateOptionsMenu then calls showRefreshAction again.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Whether the refresh menu item is kept; onCreateOptionsMenu removes the item when this is
	 * false.
	 */
	private boolean needRefreshAction;

	private Playlist playlist;

	/**
	 * True when the track resources need expanding by the playlist manager; then the playlist
	 * arrives by broadcast rather than being built in onCreate.
	 */
	private boolean playlistExpandable;

	private ImageButton playButton;

	private ImageButton pauseButton;

	private ImageButton stopButton;

	private TextView trackTitleView;

	private TextView currentTimeView;

	private SeekBar seekBar;

	private Toast toast = null;

	private PlayerType streamingMode = PlayerType.STREAM;

	/**
	 * serviceBound and bindRequested together stop a second bind; onStop unbinds when either is
	 * set, so a bind still waiting to connect is released too.
	 */
	private boolean serviceBound = false;

	private boolean bindRequested = false;

	/**
	 * Both colours start as white with alpha 0xDF; applyThemeColors replaces them from the toolbar
	 * theme or the palette colour.
	 */
	private int textColor = 0xDFFFFFFF;

	private int accentColor = 0xDFFFFFFF;

	/**
	 * String resource id of the app name; the share actions use it when no track text is
	 * available.
	 */
	int defaultArtId = -1;

	/**
	 * Auto-play requests from onCreate: a track index from the "AutoPlayTrack" extra, or track 0
	 * on a fresh start that did not come from a notification. A value of -1 means none.
	 */
	private boolean autoPlayPending;

	private int autoPlayTrackIndex = -1;

	/**
	 * Context menu group (1 ringtone, 2 notification, 3 alarm) and track index waiting for a
	 * permission result; -1 in either field means nothing is pending.
	 */
	private int pendingPermissionRequest = -1;

	private int pendingRingtoneIndex = -1;

	private boolean retainingInstance;

	private int lastRotation = -1;

	private AudioService audioService;

	/**
	 * Connects to the playback service, then merges the activity's playlist with the service's and
	 * starts any pending auto-play.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The service is reached through the reference held by its binder; the null checks
			// below guard against an empty reference.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// The UI is refreshed before the playlists are merged, so it shows the service's state
			// as it was at connection.
			updatePlaybackUi();
			
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}
			
			// If the service has no playlist, or an empty one, it gets ours. If it already holds a
			// matching playlist, the activity adopts the service's instance so both share one
			// current index and playback state, and the adapter is repointed at it.
			if (playlist != null && audioService != null)
			{
				Playlist aPlayList = audioService.getPlaylist();
				if ((aPlayList == null) || (aPlayList.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = AudioManager.STREAM_MUSIC;
					audioService.setAutoPlay(false);
				}
				else if (playlist.matches(aPlayList))
				{
					playlist = aPlayList;
					audioService.playerType = AudioManager.STREAM_MUSIC;
					audioService.setAutoPlay(false);
					PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (playlistAdapter != null)
					{
						playlistAdapter.setPlaylist(aPlayList);
					}
				}
				// Auto-play happens only when the service is stopped, or is paused on a different
				// playlist. && binds tighter than ||, so a service paused on this same playlist is
				// left paused. Both requests are used up whether or not playback starts.
				if (autoPlayTrackIndex >= 0)
				{
					if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its old reference until onDestroy.
			serviceBound = false;
		}
	};

	private boolean cacheBound;
	private boolean cacheBindRequested;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheSession pendingDownload;

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// The cache service first switches to its shared cache file, then loads this screen's
			// own cache file if one exists.
			cacheService.switchCurrentFile("audio_cache.dat");
			cacheService.loadFileIfAvailable("Radio77674_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// A disconnect clears the bound flag and any pending download; cacheService itself is
			// cleared only in onStop.
			cacheBound = false;
			pendingDownload = null;
		}
	};

	private AudioCacheService cacheService;

	private CacheSyncTask cacheTask;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * A classicColor of -1 means the toolbar theme's text colour is used. If the theme attribute
	 * is missing, textColor keeps its previous value. The accent is derived from the themed
	 * context, with textColor as the fallback. Play, pause and stop icons are tinted SRC_IN, so
	 * only their shape is kept. The title and time texts take textColor too.
	 */
	private void applyThemeColors(int classicColor)
	{
		if (classicColor == -1)
		{
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				classicColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				textColor = classicColor;
			}
		}
		else
		{
			textColor = classicColor;
		}
		accentColor = textColor;
		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
		}
		ImageView buttonView = (ImageView) findViewById(R.id.play);
		if (buttonView != null)
		{
			buttonView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		buttonView = (ImageView) findViewById(R.id.pause);
		if (buttonView != null)
		{
			buttonView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
		{
			titleView.setTextColor(textColor);
		}
		titleView = (TextView) findViewById(R.id.time_current);
		if (titleView != null)
		{
			titleView.setTextColor(textColor);
		}
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null)
		{
			stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0)
		{
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio77674");
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a device with phone service, since setting a ringtone
			// is refused otherwise.
			if (ringtoneAllowed && hasPhoneService())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio77674_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50: returning from the system "modify system settings" screen
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				// The ringtone flow resumes only if both pending values survived the trip to the
				// settings screen; when permission is refused they are cleared.
				if (pendingPermissionRequest != -1 && pendingRingtoneIndex != -1)
				{
					startSetRingtone(pendingPermissionRequest, pendingRingtoneIndex);
				}
			}
			else
			{
				pendingPermissionRequest = -1;
				pendingRingtoneIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// The service is given this playlist each time before the play intent, so Play
					// always switches it to this screen's list. The track index is the local
					// current index, or 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = AudioManager.STREAM_MUSIC;
					Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackNumber = playlist != null ? playlist.getCurrentIndex() : 0;
					svcIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", trackNumber);
					svcIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
					startService(svcIntent);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio77674");
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent svcIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(svcIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(svcIntent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service is playing this playlist, it moves the track itself. Otherwise
				// only the local current index moves and the list redraws, so the next Play starts
				// from the new row.
				if (isPlayingThisPlaylist())
				{
					Intent svcIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(svcIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent svcIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(svcIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Any mode other than SEQUENTIAL toggles back to SEQUENTIAL; the choice is saved
				// for later playlists.
				Playlist.ShuffleMode mode = getPlaylistMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. A missing playlist or a null
				// mode counts as OFF, so the first tap then selects ONE_TRACK.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode)
				{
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
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the track index given when the menu was built; -1 is passed on to the
		// superclass.
		int trackIndex = item.getItemId();
		if (trackIndex != -1)
		{
			int groupId = item.getGroupId();
			// Group 6 (track info) is handled in the else branch below; every other group is
			// dispatched here.
			if (groupId != 6)
			{
				AudioItem audioItem;
				switch (groupId)
				{
					// For groups 1 to 3, on API 23 and later, the app must be allowed to write
					// system settings first. Otherwise the request is parked and the settings
					// screen is offered. The group id itself serves as the ringtone type code.
					case 1:
						if (ringtoneAllowed)
						{
							if (canWriteSettings())
							{
								startSetRingtone(1, trackIndex);
							}
							else
							{
								requestWriteSettingsPermission(1, trackIndex);
							}
						}
						break;
					case 2:
						if (notificationAllowed)
						{
							if (canWriteSettings())
							{
								startSetRingtone(2, trackIndex);
							}
							else
							{
								requestWriteSettingsPermission(2, trackIndex);
							}
						}
						break;
					case 3:
						if (alarmAllowed)
						{
							if (canWriteSettings())
							{
								startSetRingtone(3, trackIndex);
							}
							else
							{
								requestWriteSettingsPermission(3, trackIndex);
							}
						}
						break;
					case 4:
						if (shareAllowed)
						{
							Intent shareIntent = null;
							if (playlist != null)
							{
								audioItem = playlist.getItem(trackIndex);
								if (audioItem != null)
								{
									// The share text comes from describeItem; if that is empty, a
									// "listening to" line with the app name is shared instead.
									String artistLabel = describeItem(audioItem);
									String shareText = artistLabel.length() == 0
											? getString(R.string.listening_to, AppUtils.getAppName(this, defaultArtId))
											: artistLabel;
									shareIntent = new Intent(Intent.ACTION_SEND);
									shareIntent.setType("text/plain");
									shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
							if (shareIntent != null)
							{
								startActivity(shareIntent);
							}
						}
						break;
					// Downloads a non-live track and asks for playback when it is done. The
					// PendingIntent targets AudioService's PLAY action with the track index, the
					// playlist id and the manager's action prefix. It also carries a second
					// PendingIntent that reloads this screen's playlist file, so the service can
					// rebuild the playlist if needed.
					case 11:
						if (playlist != null)
						{
							audioItem = playlist.getItem(trackIndex);
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
							{
								// Separate request codes keep the two PendingIntents distinct,
								// because PendingIntent matching ignores extras and the same code
								// with flag 0 would reuse an existing intent.
								int code = RequestCodes.next();
								Playlist aPlaylist = playlist;
								String title = audioItem.title;
								Intent autoPlayVia = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null, this, AudioService.class);
								autoPlayVia.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", trackIndex);
								autoPlayVia.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
								if (aPlaylist != null)
								{
									autoPlayVia.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", aPlaylist.id);
								}
								autoPlayVia.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX", Radio77674_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty())
								{
									autoPlayVia.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", title);
								}
								Intent loadIntent = Radio77674_PlaylistManager.createLoadIntent(this, "Radio77674_playlist.json");
								autoPlayVia.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
								PendingIntent dlp = PendingIntent.getService(this, code, autoPlayVia, 0);
								if (dlp != null)
								{
									// With the cache service bound, the call is direct; otherwise
									// the same request goes out as a DOWNLOAD intent, which also
									// starts the service.
									if (cacheService != null)
									{
										cacheService.downloadFile(audioItem.uri, false, true, dlp);
									}
									else
									{
										Intent intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
										intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
										intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", dlp);
										startService(intent);
									}
									getEventName();
									getActivityTitleForAnalytics();
									Analytics.logEvent("Radio", "Play", "Radio77674");
								}
								else
								{
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
						break;
					// Plain download without auto-play, sent directly or by intent depending on
					// whether the cache service is bound.
					case 12:
						if (playlist != null)
						{
							audioItem = playlist.getItem(trackIndex);
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
							{
								if (cacheService == null)
								{
									Intent intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
									intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
									startService(intent);
								}
								else
								{
									cacheService.downloadDefault(audioItem.uri);
								}
							}
						}
						break;
					// Cancelling needs the bound cache service; when it is not bound the entry
					// does nothing.
					case 13:
						if (playlist != null && cacheService != null)
						{
							audioItem = playlist.getItem(trackIndex);
							if (audioItem != null)
							{
								cacheService.cancelDownload(audioItem.uri);
							}
						}
						break;
					case 14:
					case 15:
						playTrack(trackIndex);
						getEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Radio", "Play", "Radio77674");
						break;
					// Pause (16) and stop (17) act only when the row is the current track of the
					// playlist the service is playing, so a stale row cannot stop another screen's
					// audio.
					case 16:
						if (audioService != null && playlist != null
								&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
						{
							audioService.playerType = AudioManager.STREAM_MUSIC;
							audioService.setAutoPlay(false);
							Intent svcIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(svcIntent);
						}
						break;
					case 17:
						if (audioService != null && playlist != null
								&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
						{
							audioService.playerType = AudioManager.STREAM_MUSIC;
							audioService.setAutoPlay(false);
							Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(svcIntent);
						}
						break;
					case 18:
						if (audioService != null && playlist != null)
						{
							// A reset clears the track's cache entry. When the row is the current
							// track, the player is stopped first. The list is redrawn only when
							// something changed.
							boolean refresh = false;
							if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
							{
								audioService.playerType = AudioManager.STREAM_MUSIC;
								audioService.setAutoPlay(false);
								audioService.stopPlayback();
								if (cacheService != null)
								{
									cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
								}
								refresh = true;
							}
							else if (cacheService != null)
							{
								cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
								refresh = true;
							}
							if (refresh)
							{
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null)
								{
									adapter.notifyDataSetChanged();
								}
							}
						}
						break;
					// Deleting the cached file works without a binding too, through a DELETE
					// intent that starts the cache service.
					case 19:
						if (playlist != null)
						{
							audioItem = playlist.getItem(trackIndex);
							if (audioItem != null)
							{
								if (cacheService == null)
								{
									Intent intent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", audioItem.uri);
									startService(intent);
								}
								else
								{
									cacheService.deleteCachedFile(audioItem.uri);
								}
							}
						}
						break;
					default:
						return super.onContextItemSelected(item);
				}
			}
			else if (playlist != null)
			{
				// The item is parked in pendingItem, and showing dialog 3 makes onPrepareDialog
				// start the lookup for it.
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null)
				{
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			// Any valid track index counts as handled, including when the gating flag turned the
			// action into a no-op.
			return true;
		}
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Builds the share text. Example: title "Song", album "A", no artist, year "G", and a URL
	 * item with uri "u" give "Song (A, G) u", which is then wrapped in the listening_to string. A
	 * missing title uses the URI alone, without the details.
	 */
	private String describeItem(AudioItem item)
	{
		String name = "";
		if (item != null)
		{
			name = item.title;
			if (name == null || name.length() <= 0)
			{
				String file = item.uri;
				if (file != null && file.length() > 0)
				{
					name = item.uri;
				}
				else
				{
					name = "";
				}
			}
			else
			{
				String album = item.album;
				String artist = item.artist;
				// The third detail is item.year, although the local variable is called genre.
				String genre = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasGenre = genre != null && genre.length() > 0;
				if (hasAlbum || hasArtist || hasGenre)
				{
					name += " (";
					if (hasAlbum)
					{
						name += album;
						if (hasArtist)
						{
							name += ", " + artist;
						}
						if (hasGenre)
						{
							name += ", " + genre;
						}
					}
					else
					{
						if (hasArtist)
						{
							name += artist;
							if (hasGenre)
							{
								name += ", " + genre;
							}
						}
						else
						{
							if (hasGenre)
							{
								name += genre;
							}
						}
					}
					name += ")";
				}
				// Only remote items get their URI appended, so the shared text carries a playable
				// link.
				if (item.isRemote())
				{
					if (name.length() > 0)
					{
						name += " ";
					}
					name += item.uri;
				}
			}
		}
		name = getString(R.string.listening_to, name);
		
		return name;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Sets up controls, list and restored state, then gets the playlist: an expandable list is
		// requested from the playlist manager, and a fixed one is built here from the resource
		// arrays.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio77674_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID makes the inflated layout keep its own root id rather than take the stub's.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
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
		
		// The RecyclerView that will host the list
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// In order to maximize scrolling performance
		recyclerView.setHasFixedSize(true);

		// Use a LinearLayoutManager with default vertical orientation
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once; the value survives as long as the instance does.
		if (defaultArtId == -1)
		{
			defaultArtId = AppUtils.getAppNameResId(this);
		}

		boolean trackInfoRequested = false;
		if (savedInstanceState != null)
		{
			// A saved pendingItem means a lookup was running, so it counts as a track info request
			// as well.
			trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoRequested;
			lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				trackInfoRequested = true;
			}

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
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		boolean fromNotification = false;
		Intent creator = getIntent();
		if (creator != null)
		{
			// The auto-play index is read only on a fresh start, so recreating the activity after
			// rotation does not restart the track.
			autoPlayTrackIndex = savedInstanceState == null ? creator.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = creator.getBooleanExtra("fromNotification", false);
		}
		// A launch from the notification never auto-plays, since the service is already busy with
		// its own track.
		autoPlayPending = savedInstanceState == null && !fromNotification;
		// While the manager is still loading or expanding, no new request is sent; the playlist
		// arrives by broadcast. A fresh start still decides whether a refresh item is needed, and
		// the progress shows when expansion is under way.
		if (Radio77674_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio77674_track_types, R.array.Radio77674_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio77674_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio77674_track_types, R.array.Radio77674_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// The maximum age passed with the load request is 0 while track info is involved,
				// otherwise 86,400,000 ms (24 × 60 × 60 × 1000, one day).
				long maxAge = trackInfoRequested || showingTrackInfo ? 0L : 86400000L;
				loadPlaylist(maxAge);
			}
			else
			{
				// A fixed playlist is built at once from the resource arrays. The id is assigned
				// twice, and the later assignment wins, so the final id is the class name.
				// refreshPlaylist builds its placeholder the same way, so both end with the same
				// id.
				Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
				playlistBuilder.id = "Radio77674/radio_playlist_26";
				Playlist.PlaylistExpander loadedBuilder = playlistBuilder
						.addTracks(this, R.array.Radio77674_track_files, R.array.Radio77674_track_titles, R.array.Radio77674_track_descriptions, R.array.Radio77674_track_types);
				loadedBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				loadedBuilder.shuffleMode = getPlaylistMode();
				loadedBuilder.repeatMode = Playlist.RepeatMode.OFF;
				loadedBuilder.id = getClass().getName();
				// setupList attaches the adapter right away, because no broadcast will follow for
				// a fixed playlist.
				playlist = loadedBuilder.build();
				
				setupList();
			}
		}
		// The hardware volume keys adjust media volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		// The current display rotation is saved in lastRotation.
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}
		// Theme colours are applied after the controls stub is inflated, so the tint reaches the
		// buttons.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Managed dialogs: each id is built once and reused until removeDialog, and
		// onPrepareDialog runs before every show. Dialog 2 shows the track info and dialog 3 the
		// lookup progress.
		Dialog dialog;
		switch (id)
		{
			case 2:
				LayoutInflater layoutInflater = LayoutInflater.from(this);
				trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				dialog = builder.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// OK and cancel both clear showingTrackInfo, so the dialog is not
								// reopened after recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog stops the lookup and removes the dialog,
						// so the next show builds and prepares a fresh one.
						if (pendingTask != null)
						{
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
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is pinned to the action bar with its icon when sharing is visible, and
		// removed otherwise.
		if (shareMenuVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when a refresh is possible; its reference lets
		// showRefreshAction and hideRefreshAction expand and collapse its action view. A progress
		// request made before the menu existed is carried out now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		// The lookup is cancelled and the service reference dropped; the bindings themselves were
		// already released in onStop.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		Intent shareIntent;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// The shuffle items leave handled false, so the superclass still sees them after the
			// mode is set.
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(svcIntent);
				}
				handled = true;
				break;

			// The scroll position is saved before the expand request, so the rebuilt list can
			// return to the same row.
			case R.id.refresh:
				saveListState();
				refreshPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio77674");
				handled = true;
				break;
			
			// Share text, in priority order: the service's now-playing text, unless it is the
			// no_track placeholder, plus the URI of a remote item. Failing that, the local current
			// item through describeItem. Failing that, the app name.
			case R.id.share:
				String artistLabel = "";
				if (audioService != null && audioService.hasTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
					{
						artistLabel = getString(R.string.listening_to, trackTitle);
					}
					
					AudioItem aCurrentItem = audioService.getCurrentItem();
					if (aCurrentItem != null && aCurrentItem.isRemote())
					{
						if (artistLabel.length() > 0)
						{
							artistLabel += " ";
						}
						artistLabel += aCurrentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					artistLabel = describeItem(playlist.getCurrentItem());
				}
				if (artistLabel.length() == 0)
				{
					artistLabel = getString(R.string.listening_to, AppUtils.getAppName(this, defaultArtId));
				}
				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, artistLabel);
				startActivity(shareIntent);
				handled = true;
				break;

			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The scroll position and playback snapshot are saved on each pause; retainingInstance is
		// cleared again here.
		saveListState();
		retainingInstance = false;
	}

	/** Fills the track info dialog's view (dialog 2) from the trackInfo fields; onPrepareDialog does it for dialog 2. */
	void resetTrackInfo() {
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText;
				View heading;
				View line;
				TextView contents;
				titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
					titleText.setText(title);
				}
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				contents = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each section (artist, album, year, shoutcast, description) follows one rule: its
				// heading, divider line and text show together when the value is non-empty, and
				// all three are GONE otherwise.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (contents != null)
					{
						contents.setText(trackInfoArtist);
						contents.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (contents != null)
					{
						contents.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				contents = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (contents != null)
					{
						contents.setText(trackInfoAlbum);
						contents.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (contents != null)
					{
						contents.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				contents = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (contents != null)
					{
						contents.setText(trackInfoYear);
						contents.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (contents != null)
					{
						contents.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				contents = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (contents != null)
					{
						contents.setText(trackInfoShoutcast);
						contents.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (contents != null)
					{
						contents.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				contents = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (contents != null)
					{
						contents.setText(trackInfoDescription);
						contents.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the new text is laid out;
							// scrolling at once would be clamped to the old content height.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (contents != null)
					{
						contents.setVisibility(View.GONE);
					}
				}
			}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			resetTrackInfo();
		}
		else if (id == 3)
		{
			// Live streams use StreamInfoTask unless their URI equals lastTrackInfoHtml, in which
			// case the dialog opens at once with unknown info. Other items use AssetInfoTask for
			// bundled assets and RemoteInfoTask for the rest.
			final AudioItem item = pendingItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					if (isNewTrackInfo(item.uri))
					{
						pendingItem = item;
						StreamInfoTask.ResultListener details = new Radio77674StreamInfoListener(this, item);
						StreamInfoTask streamTask = new StreamInfoTask(details);
						pendingTask = streamTask;
						streamTask.execute(item.uri);
					}
					else
					{
						showTrackInfo(item, StreamInfo.unknown());
					}
				}
				else
				{
					pendingItem = item;
					TrackInfoCallback details = new TrackInfoCallback()
					{
						@Override
						public void onTrackInfo(TrackInfo metadata)
						{
							new Radio77674TrackInfoCallback(Radio77674.this, item).onTrackInfo(metadata);
						}
					};
					if (item.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(details);
						pendingTask = assetTask;
						try
						{
							String fileName = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// An asset path is joined with the playlist folder when that is set.
							// For example, folder "music" and uri "a.mp3" give "music/a.mp3"; a
							// null or empty folder leaves "a.mp3".
							String filePath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
							assetTask.execute(getAssets().openFd(filePath));
						}
						catch (IOException e)
						{
							// If the asset cannot be opened, the lookup is dropped and the dialog
							// shows unknown info instead of staying on the spinner.
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										showTrackInfo(item, StreamInfo.unknown());
									}
								});
							}
						}
					}
					else
					{
						RemoteInfoTask remoteTask = new RemoteInfoTask(details);
						pendingTask = remoteTask;
						remoteTask.execute(item.uri);
					}
				}
			}
			else
			{
				// With nothing to look up, dialog 3 is removed on a later message, after the
				// current show call has returned.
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
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code is the menu group id passed through startSetRingtone, so 3 (alarm)
		// becomes RingtoneManager.TYPE_ALARM (4) here too.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingRingtoneIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Pending values are cleared whatever the outcome, so a refused permission cannot trigger
		// a later ringtone change.
		pendingPermissionRequest = -1;
		pendingRingtoneIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// When coming back to the screen, an expanded but unsaved playlist is expanded again, and
		// a saved one is reloaded if it is no more than a day old.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Radio77674_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				refreshPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set when the activity is kept across a configuration change; the next onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastTrackInfoHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The live scroll offset is read only while dialog 2 is showing; otherwise the last value
		// stays in the field and is saved with the other trackInfo strings.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null)
			{
				trackInfoScrollY = scroller.getScrollY();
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
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		streamingMode = PodcastPreferences.getPlayerType(this);

		// The playback service is bound with its START action and STREAM_MUSIC, and
		// BIND_AUTO_CREATE creates it if needed.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent svcIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this, AudioService.class);
			svcIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
			bindService(svcIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBindRequested)
		{
			// The flag takes bindService's return value, so a bind that failed is not unbound in
			// onStop.
			cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null; onStop unregisters it and nulls
		// the field, which pairs each start with one registration.
		if (audioServiceReceiver == null)
		{
			IntentFilter it = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
			it.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
			it.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
			it.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
			it.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
			it.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, it);
			}
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter it = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
			it.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
			it.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, it);
			}
		}
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.Radio77674.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev278432.app406510.Radio77674.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev278432.app406510.Radio77674.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev278432.app406510.Radio77674.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev278432.app406510.Radio77674.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// This does nothing until the playback connection has set audioService.
		updatePlaybackUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// The playlist is saved unless the manager is already saving or expanding it.
		if (playlistExpandable && !Radio77674_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Both bindings are released and both receivers unregistered here, matching onStart.
		if (serviceBound || bindRequested)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		stopBlinking();
		if (currentTimeView != null)
		{
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (cacheBindRequested)
		{
			unbindService(cacheConnection);
			cacheBindRequested = false;
			cacheBound = false;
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
		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Nulling trackTitleView makes the next updatePlaybackUi fetch the now-playing text again,
		// because it treats a null view as a title that needs refreshing.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor)
	{
		// A toolbarColor of -1 leaves the controls background alone, but the text colour is still
		// applied.
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;
			LinearLayout titleLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (titleLayout != null)
			{
				titleLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	private boolean canWriteSettings()
	{
		int currentApiVersion = Build.VERSION.SDK_INT;
		// Before API 23 the write-settings permission is granted at install time, so no runtime
		// check is needed.
		if (currentApiVersion >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	private void loadPlaylist(long maxAge)
	{
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the second makes the
		// receiver request an expansion.
		Intent svcIntent = new Intent("net.mivorio.dev278432.app406510.Radio77674.PlaylistManager.action.LOAD", null, this, Radio77674_PlaylistManager.class);
		svcIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio77674_playlist.json");
		svcIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(svcIntent);
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause shows only when the service is playing this very playlist; exactly one of play and
		// pause is visible.
		playing = playing && isPlayingThisPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playing)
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
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void requestWriteSettingsPermission(int permissionRequest, int ringtoneIndex)
	{
		// The request is parked first, because the system settings screen answers through
		// onActivityResult with code 50. Cancel, the negative button or any other dismissal clears
		// it.
		pendingPermissionRequest = permissionRequest;
		pendingRingtoneIndex = ringtoneIndex;
		String rationale = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case Dialog.BUTTON_NEGATIVE:
						pendingPermissionRequest = -1;
						pendingRingtoneIndex = -1;
						break;
					case Dialog.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingPermissionRequest = -1;
						pendingRingtoneIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionRequest = -1;
				pendingRingtoneIndex = -1;
			}
		};
		showPermissionRationale(rationale, clickListener, cancelListener);
	}

	private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String message)
	{
		if (playlist != null)
		{
			// The mode goes to the local playlist and to the service's playlist, which can be the
			// same object, and is saved with commit so it is on disk before the method returns.
			playlist.shuffleMode = playlistMode;
		}
		Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioPlaylist != null)
		{
			audioPlaylist.shuffleMode = playlistMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_PLAYLIST_MODE, playlistMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// Repeat mode goes through the service's setter, is copied to the local playlist and is
		// saved under PREF_REPEAT_MODE.
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one click listener, which tells them apart by the `which` argument.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void showRefreshAction()
	{
		// Without a menu item yet, the request is deferred by setting startProgressWhenReady,
		// which onCreateOptionsMenu acts on.
		boolean wasShowing = refreshMenuItem != null;
		if (wasShowing)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
	
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// One Toast is reused, so a quick series of mode changes replaces the text instead of
			// queueing several toasts.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void startBlinking()
	{
		if (titleBlinker != null)
		{
			titleBlinker.start();
		}
	}

	private void stopBlinking()
	{
		// Stopping also forces the time view visible, whatever phase the blink was in.
		if (titleBlinker != null && currentTimeView != null)
		{
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void updatePlaybackUi()
	{
		// Only a service playing this playlist updates the controls; otherwise they keep their
		// current state.
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
				{
					// The title is fetched only when the view reference was cleared by onStop or
					// playTrack, which marks it as stale.
					setTrackTitle(audioService.getNowPlayingText());
				}
				int seekPos = audioService.getPosition();
				if (seekPos != -1)
				{
					setCurrentTimeText(TimeFormatter.format(seekPos));
				}
				else
				{
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying() && currentTimeView != null)
				{
					// Earlier callbacks are removed first, so repeated calls keep a single
					// one-second update chain.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void savePlaylist()
	{
		Intent svcIntent = new Intent("net.mivorio.dev278432.app406510.Radio77674.PlaylistManager.action.SAVE", null, this, Radio77674_PlaylistManager.class);
		svcIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio77674_playlist.json");
		// The playlist is handed over through the manager's static slot before the SAVE intent
		// starts, so the manager reads the same instance.
		Radio77674_PlaylistManager.setCurrentPlaylist(playlist);
		startService(svcIntent);
	}

	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTimeText(String timeText)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(timeText);
		}
	}

	private void saveListState()
	{
		if (layoutManager != null)
		{
			// The first fully visible row is saved; NO_POSITION (-1) becomes 0. The value goes to
			// the activity's getPreferences file, not the getPrefs file.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) // gets returned if no item is fully visible
			{
				listIndex = 0; // default to top item
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						// playerState and currentTrack are written here, next to the list index.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void restoreScrollPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void setupList()
	{
		if (recyclerView == null)
		{
			return;
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		// The adapter is created once and afterwards only pointed at the new playlist, so the list
		// keeps its scroll state and views.
		if (adapter == null)
		{
			adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio77674);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
			if (playlistAdapter != null)
			{
				playlistAdapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();
		// Auto-play rules are the same as in onServiceConnected. autoPlayPending is cleared only
		// when both the playlist and the service are present, so a request made before the service
		// connects waits for onServiceConnected.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrackIndex >= 0)
			{
				boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist);
				if (canAutoPlay)
				{
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			}
			else if (autoPlayPending)
			{
				boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist);
				if (canAutoPlay)
				{
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	private boolean isNewTrackInfo(String url)
	{
		// A null URL is never new. For example, with lastTrackInfoHtml "u", the URL "u" gives
		// false and "v" gives true.
		return url != null && !url.equals(lastTrackInfoHtml);
	}

	// Fills the track info fields shown by dialog 2
	private void fillTrackInfo(AudioItem item, StreamInfo info)
	{
		String status;
		// Known stream info puts the song title after the item title, separated by a blank line.
		// The status block lists online or offline (any non-zero status counts as online),
		// listeners, peak, maximum and bitrate, one per line.
		if (info != null && info != StreamInfo.unknown())
		{
			String br = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + br + br + info.getSongTitle() : item.title;
			int statusMessageId = info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
			status = new StringBuilder()
					.append(getString(statusMessageId)).append(br)
					.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(br)
					.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(br)
					.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(br)
					.append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
		}
		else
		{
			trackInfoTitle = item.title;
			status = "";
		}
		trackInfoShoutcast = status;
		// Artist, album and year are emptied, so resetTrackInfo hides those sections for these
		// results.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/** Ends a finished lookup: as showTrackInfo does first, so a saved state does not restart it. */
	void stopTrackInfoLoading()
	{
		pendingTask = null;
		pendingItem = null;
	}

	/** New trackInfo fields are shown from the top, as the lookup results set them. */
	void updateTrackInfoLabels()
	{
		trackInfoScrollY = 0;
	}

	void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		// The pending lookup is cleared at once, before the posted UI work runs. Closing dialog 3,
		// filling the fields and showing dialog 2 then happen on the main thread, whatever thread
		// delivered the result.
		pendingTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewTrackInfo(item.uri);
				}
			});
		}
	}

	private static String getEventName()
	{
		// Returns "radio_event".
		return ("Radio".toLowerCase() + "_event");
	}

	private void refreshPlaylist()
	{
		Intent svcIntent = new Intent("net.mivorio.dev278432.app406510.Radio77674.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Radio77674_PlaylistManager.class);
		// An empty placeholder playlist, carrying the current shuffle mode and the class name as
		// id, is handed over before the EXPAND request. The manager fills it from the four
		// resource arrays and saves it to the playlist file.
		Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
		playlistBuilder.id = "Radio77674/radio_playlist_26";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = getPlaylistMode();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.id = getClass().getName();
		Radio77674_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		svcIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77674_track_files);
		svcIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77674_track_titles);
		svcIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77674_track_descriptions);
		svcIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77674_track_types);
		svcIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio77674_playlist.json");
		svcIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(svcIntent);
		// The progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
		showRefreshAction();
	}

	private void playTrack(int position)
	{
		if (playlist != null)
		{
			// The local index is set first, so the row highlights even when the service is not
			// there yet.
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item comes from the adapter; a position it cannot resolve, or a missing service,
		// makes the call do nothing beyond setting the index.
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = AudioManager.STREAM_MUSIC;
			audioService.setAutoPlay(false);
			Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			svcIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", position);
			startService(svcIntent);
			trackTitleView = null;
			// If the service is not bound, the play intent is reused as the bind intent, and
			// onServiceConnected refreshes the UI.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(svcIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}
	
	private boolean isPlayingThisPlaylist()
	{
		// True only when the service is holding a playlist that matches this one; most UI updates
		// and broadcasts depend on it.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	private static boolean isExternalStorageMounted()
	{
		String externalStorageState = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(externalStorageState);
	}

	// Checks whether a cached audio file is present on storage
	private boolean cachedFileExists(String fileName)
	{
		// An empty name, or an unbound cache service, counts as not cached.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCachedPath(fileName)).exists();
	}

	// Hands a freshly loaded playlist to the audio service, keeping the service's current track
	private void syncPlaylistWithService(Playlist newPlaylist)
	{
		// A newly loaded playlist goes to the service with the service's position carried over. If
		// the service is on some other list that neither equals the old local playlist nor matches
		// the new one, the method returns and the service is left alone.
		if (audioService != null && newPlaylist != null)
		{
			Playlist current = audioService.getPlaylist();
			if (current != null)
			{
				Playlist.prepare();
				if (!current.isEqualTo(playlist))
				{
					if (!current.matches(newPlaylist))
					{
						return;
					}
					// When the service's index is -1 or does not point at the item it is actually
					// playing, the item is looked up in the new list, first by item and then by
					// URI; an index that is not valid is not applied.
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the service's playback state, so rows show playing or
				// paused right away.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = AudioManager.STREAM_MUSIC;
		}
	}

	private void startSetRingtone(int ringtoneType, int index)
	{
		// Storage permission is checked next, with the ringtone type as the request code, so
		// onRequestPermissionsResult maps the answer back. With permission already granted, the
		// ringtone is set at once and the pending values are cleared.
		pendingPermissionRequest = ringtoneType;
		pendingRingtoneIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String rationale = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case Dialog.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingRingtoneIndex = -1;
								break;
							case Dialog.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio77674.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
								break;
							default:
								pendingPermissionRequest = -1;
								pendingRingtoneIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionRequest = -1;
						pendingRingtoneIndex = -1;
					}
				};
				showPermissionRationale(rationale, clickListener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		}
		else
		{
			switch (ringtoneType)
			{
				case 1:
					setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionRequest = -1;
			pendingRingtoneIndex = -1;
		}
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

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return PARENT_HELPER.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getPlaylistMode()
	{
		// A saved preference wins, then the local playlist's mode, then the service's, then
		// SEQUENTIAL. valueOf throws IllegalArgumentException for a name that is not a
		// ShuffleMode.
		String savedMode = getPrefs().getString(PREF_PLAYLIST_MODE, null);
		Playlist.ShuffleMode playlistMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (playlistMode == null)
		{
			if (playlist != null)
			{
				playlistMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				playlistMode = audioService.getShuffleMode();
			}
			else
			{
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		String modeName = prefs != null ? prefs.getString(PREF_REPEAT_MODE, null) : null;
		// Defaults to OFF when nothing is saved.
		return modeName != null ? Playlist.RepeatMode.valueOf(modeName) : Playlist.RepeatMode.OFF;
	}

	private void setRingtoneFromItem(int position, int ringtoneType)
	{
		// Checks in order: storage mounted, playlist present, valid item, not a live stream, and
		// phone service for a ringtone. Only then does SetRingtoneService get the item, folder and
		// type. Each failure shows its own toast.
		if (Radio77674.isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						String errorMessage = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType));
						Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent svcIntent = new Intent(this, SetRingtoneService.class);
						svcIntent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", item);
						svcIntent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						svcIntent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(svcIntent);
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
			String errorMessage = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType));
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
		}
	}

	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts
		// as no phone.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	private String ringtoneTypeName(int ringtoneType)
	{
		int typeNameResource;
		// Only the three RingtoneManager types are accepted; any other value throws
		// IllegalArgumentException.
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_ALARM:
				typeNameResource = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeNameResource = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				typeNameResource = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(typeNameResource);
	}

	/**
	 * Reconciles the cache service's records with the files on storage and with the player state.
	 * It returns whether any row changed, and activity must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
	{
		Radio77674 activity;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Boolean doInBackground(Object... arguments)
		{
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null)
			{
				// A cached flag is kept only while storage is available and the file exists. A
				// finished download becomes cached if its file is there, and goes back to NONE if
				// not.
				boolean cachingEnabled = NetworkState.isStorageAvailable();
				boolean autoCache = NetworkState.isDownloadAllowed();

				if (activity.audioService != null)
				{
					boolean currentTrack = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = currentTrack ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
						{
							continue;
						}
						String uri = item.uri;
						// Without this playlist playing, currentItem comes from AudioItem.empty()
						// and currentTrack is false, so the block that marks the playing row never
						// runs.
						boolean currentItemInPlaylist = item.isSameAs(currentItem);
						if (activity.cacheService.isTracked(uri))
						{
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
							if (cacheItem.cached)
							{
								if (!(cachingEnabled && activity.cachedFileExists(cacheItem.fileName)))
								{
									activity.cacheService.setItemFlag(uri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName))
								{
									activity.cacheService.setItemFlag(uri, true);
								}
								else
								{
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued items start downloading only when downloads are allowed, and
							// only if they are downloadable and not live streams. A row marked
							// PLAYING or STREAMING that is no longer the current track is set to
							// STOPPED.
							if (autoCache && cacheState == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
								{
									activity.cacheService.downloadDefault(item.uri);
								}
							}
							else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
									&& (!currentTrack || !currentItemInPlaylist))
							{
								activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// The row the service is on is marked STREAMING or PLAYING while it plays
						// and PAUSED while paused, whether or not the cache service tracks it.
						if (currentTrack && currentItemInPlaylist)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
								}
								else
								{
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a playback service only the file checks run; changed is set for each
					// entry that failed a check, even when no flag actually changed.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
						{
							continue;
						}
						String uri = item.uri;
						if (activity.cacheService.isTracked(uri))
						{
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
							if (cacheItem.cached)
							{
								if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName))
								{
									continue;
								}
								activity.cacheService.setItemFlag(uri, false);
							}
							else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
								{
									continue;
								}
								if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName))
								{
									activity.cacheService.setItemFlag(uri, true);
								}
								else
								{
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onPostExecute(Boolean result)
		{
			// The list is redrawn only when the task was not cancelled and something changed.
			if (!isCancelled() && result && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Ticks once a second and reschedules itself only while the service plays, so the chain ends
	 * on pause or stop. A position of -1 shows 0:00. The seek bar posts the next tick when
	 * present, otherwise the time view does.
	 */
	private Runnable progressUpdater =
			new Runnable()
			{
				@Override
				public void run()
				{
					if (audioService != null)
					{
						if (seekBar != null)
						{
							int seekPos = audioService.getPosition();
							if (seekPos != -1)
							{
								seekBar.setProgress(seekPos);
								setCurrentTimeText(TimeFormatter.format(seekPos));
							}
							else
							{
								seekBar.setProgress(seekPos);
								setCurrentTimeText("0:00");
							}
							if (audioService.isPlaying())
							{
								seekBar.postDelayed(progressUpdater, 1000);
							}
						}
						else
						{
							int seekPos = audioService.getPosition();
							if (seekPos != -1)
							{
								setCurrentTimeText(TimeFormatter.format(seekPos));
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

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent in)
		{
			String action = in.getAction();
			if (!"net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"net.mivorio.dev278432.app406510.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this playlist, so another
			// screen's playback never changes these controls.
			if (!isPlayingThisPlaylist())
			{
				return;
			}
			if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action))
			{
				String playerStateText = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
				intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
				// The STATE extra holds a PlaybackState name; a missing or unknown name makes
				// valueOf throw.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playerStateText);
				switch (playbackState)
				{
					// Preparing already shows pause and zeroes the progress, so the controls react
					// before audio starts.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// Stopped clears the title unless it is already the no_track placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				// Every state change redraws the list, so row icons follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int pos = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
				else
				{
					int pos = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			}
			else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder. While the service is stopped, any
				// real text is replaced by an empty title, unless the title already shows the
				// placeholder.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			}
			else if (!"net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)
					&& "net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action))
			{
				String errorText = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
				if (errorText != null)
				{
					setTrackTitle(errorText);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent in)
		{
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent in)
		{
			String action = in.getAction();
			if ("net.mivorio.dev278432.app406510.Radio77674.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the playlist is replaced: the service takes the new list only if
				// it had none or was on the old local list.
				boolean autoPlayPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				Playlist aPlaylist = Radio77674_PlaylistManager.getCurrentPlaylist();
				if (aPlaylist != null)
				{
					// The loaded playlist takes the saved repeat and shuffle modes, is merged with
					// the service, attached to the list and saved. The UI is then refreshed, and
					// it blinks if this playlist is paused.
					playlist = aPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					syncPlaylistWithService(playlist);
					setupList();
					savePlaylist();
					if (autoPlayPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = AudioManager.STREAM_MUSIC;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("net.mivorio.dev278432.app406510.Radio77674.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A failed load falls back to a full expansion from the resource arrays.
				refreshPlaylist();
			}
			else if ("net.mivorio.dev278432.app406510.Radio77674.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Like PLAYLIST_LOADED but without savePlaylist, since the expand request already
				// asked the manager to save; the refresh progress is hidden afterwards.
				boolean autoPlayPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				Playlist aPlaylist = Radio77674_PlaylistManager.getCurrentPlaylist();
				if (aPlaylist != null)
				{
					playlist = aPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					syncPlaylistWithService(playlist);
					setupList();
					if (autoPlayPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = AudioManager.STREAM_MUSIC;
					}
				}
				hideRefreshAction();
			}
			else if (!"net.mivorio.dev278432.app406510.Radio77674.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "net.mivorio.dev278432.app406510.Radio77674.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The STATUS extra holds a PlaylistStatus name; only ERROR_EXPANDING needs action,
				// which is hiding the refresh progress.
				String status = in.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
					switch (errorStatus)
					{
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

}
