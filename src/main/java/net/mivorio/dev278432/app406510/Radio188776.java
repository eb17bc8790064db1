/*
 * Activity that shows a radio playlist in a RecyclerView and drives playback through a bound
 * AudioService, a bound AudioCacheService and the Radio188776_PlaylistManager service. On creation
 * it either builds the playlist straight from resource arrays or, when the list is expandable,
 * asks the playlist manager to load or expand it; the result comes back as a local broadcast
 * handled by PlaylistManagerReceiver. Binding and the three local receivers are set up in onStart
 * and released in onStop, where audioCacheService is cleared; audioService is kept until
 * onDestroy. Playback state from the service reaches the screen through AudioServiceReceiver and a
 * one-second progress runnable. Track info, ringtone setting with its permission steps, sharing
 * and cache actions hang off the context menu, and shuffle and repeat modes are kept in a private
 * SharedPreferences file and copied onto both the local and the service playlist.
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

public class Radio188776 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

	//region Fields

	protected RecyclerView recyclerView;
	/**
	 * Used only to read the first fully visible row when the list state is saved and to scroll
	 * back to it when the playlist view is refreshed.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * The playlist shown in the list. It can be replaced by the service's own instance when the
	 * two match, or by the one the playlist manager loaded or expanded, so other code must not
	 * keep an old reference to it.
	 */
	private Playlist playlist;
	/**
	 * Uri of the last live stream whose info fetch ended with no info or with
	 * StreamInfo.unknown(); isNewBadHtml compares against it so that the same stream is not
	 * fetched again. It is saved and restored under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * -1 means the app name resource has not been looked up yet; onCreate fills it once and the
	 * share text uses it as a fallback.
	 */
	int appNameResId = -1;
	private int toolbarColor;
	/**
	 * Whether the options menu keeps the refresh item; onCreate sets it for expandable playlists
	 * and it survives recreation through the saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * Records a request to expand the refresh action view that came before the menu item existed;
	 * onCreateOptionsMenu honours it once refreshMenuItem is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True when the track resources describe a playlist that the manager must expand; onRestart
	 * and onStop only talk to the manager when it is set.
	 */
	private boolean playlistExpandable;
	/**
	 * True on a fresh start that did not come from the notification; the first of the service
	 * connection or refreshPlaylistView that sees both a playlist and a service uses it to play
	 * track 0 and clears it.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the platform asks for a non-configuration instance and reset in onPause.
	 */
	private boolean retainingInstance;
	private MenuItem refreshMenuItem;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Last text passed to setTrackTitle, kept even when no title view exists so that it can be
	 * saved and shown again after recreation.
	 */
	private String statusText;
	/**
	 * True while the track info dialog is meant to be on screen; it decides whether
	 * prepareForDialog fills the view and whether the scroll offset is saved.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog, saved across recreation and reset to 0
	 * whenever new info is shown.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The fetch now running for pendingInfoItem; it is cancelled when the waiting dialog is
	 * cancelled or the activity is destroyed.
	 */
	TrackInfoTask infoTask;
	/**
	 * Item whose info is being fetched; non-null means a fetch is pending. It is saved as a
	 * parcelable so that a recreated waiting dialog can start the fetch again in onPrepareDialog.
	 */
	AudioItem pendingInfoItem;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheSession pendingDialogTask;
	/**
	 * Cancelled and cleared in onStop so that a running sync does not outlive the stop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Request code (1 ringtone, 2 notification, 3 alarm) of a ringtone request waiting on a
	 * permission, where -1 means none. Always set and cleared together with pendingTrackIndex.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the one on screen.
	 */
	private Toast toast = null;
	/**
	 * ARGB text and icon tint for the playback controls; applyThemeColor replaces it.
	 */
	private int textColor = 0xdfffffff;
	@SuppressWarnings("unused")
	private int textColorDark = 0xdfffffff;
	/**
	 * Set once the connection callback arrives and cleared on disconnect or in onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, so a second onStart or playTrack does not bind again
	 * before the connection callback arrives.
	 */
	private boolean serviceBindRequested = false;
	private boolean cacheServiceBound = false;
	/**
	 * Holds the result of bindService, so a failed bind is retried on the next onStart.
	 */
	private boolean cacheBindRequested = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	/**
	 * Gates the share item in the context menu.
	 */
	private boolean shareAllowed = true;
	private boolean shareVisible = true;
	/**
	 * Track to play once both playlist and service are ready, taken from the "AutoPlayTrack" extra
	 * on a fresh start; -1 means none.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Phase of the elapsed time blink; the blink runnable flips it each time it runs.
	 */
	private boolean timeBlinkOn = false;
	/**
	 * Created on the thread that constructs the activity, the main thread, so runnables posted to
	 * it run on the UI thread after the current callback returns.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read in onCreate, or -1 when no display was returned.
	 */
	private int rotation = -1;

	/**
	 * The blink runnable hides or shows the elapsed time view and flips timeBlinkOn, so successive
	 * runs alternate between the two.
	 */
	private Blinker blinker = new Blinker(new Runnable()
	{

		@Override
		public void run()
		{
			// The view is looked up lazily by setCurrentTimeText, so the runnable does nothing
			// until it exists.
			if (timeCurrentView != null)
			{
				// Toggle the elapsed time text on and off
				if (timeBlinkOn)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);

				timeBlinkOn = !timeBlinkOn;
			}
		}
	});

	//endregion

	//region Lifecycle

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		//region onCreate - Class and Layout Setup

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio188776_activity_title);

		// The controls are inflated into the music_controls stub; with NO_ID as inflated id the
		// inflated root keeps the id from its own layout.
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);

			// If inflation yields nothing, the stub is hidden rather than left taking space.
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		// Each button is looked up only when the field is still null and gets this activity as
		// click listener, which routes the click to onClick by view id.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);

		if (stopButton != null)
			stopButton.setOnClickListener(this);

		//endregion

		//region onCreate - Playlist View

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Row size does not depend on adapter content, so the RecyclerView can skip relayout when
		// items change.
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		//endregion

		//region onCreate - State/Playlist Restoration

		if (appNameResId == -1)
			appNameResId = AppUtils.getAppNameResId(this);

		// These two flags remember whether the info dialog was showing or a fetch was pending
		// before recreation; either one forces the playlist load below to use a maximum age of 0.
		boolean tempShowTrackInfo = false;
		boolean tempIsGettingTrackInfo = false;

		// Restores what onSaveInstanceState wrote, using the same keys.
		if (savedInstanceState != null)
		{
			tempShowTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = tempShowTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingInfoItem != null)
				tempIsGettingTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			// Shows the restored status text at once instead of waiting for the next service
			// broadcast.
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent startIntent = getIntent();
		boolean fromNotification = false;

		if (startIntent != null)
		{
			// The auto-play extra is read only on a fresh start, so a rotation does not play the
			// track again.
			if (savedInstanceState == null)
				autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);

			fromNotification = startIntent.getBooleanExtra("fromNotification", false);
		}

		// Example: a fresh launch from the launcher gives true, while a relaunch from the
		// notification or a recreation gives false, so playback is not restarted in those cases.
		autoPlayPending = (savedInstanceState == null && !fromNotification);

		// When the manager is already loading or expanding, its running work is left alone and the
		// playlist arrives later through PlaylistManagerReceiver.
		if (!Radio188776_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Radio188776_track_types,
					R.array.Radio188776_track_files);

			if (playlistExpandable)
			{
				// One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000.
				long maxAge = 1000 * 60 * 60 * 24;

				if (tempShowTrackInfo || tempIsGettingTrackInfo)
					maxAge = 0;

				// An expandable playlist keeps the refresh item in the menu so the user can expand
				// it again.
				needRefreshAction = true;

				// The load result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
				// broadcast; the second leads to expandPlaylist.
				loadPlaylist(maxAge);
			}
			else
			{
				// A playlist that needs no expansion is built here from the file, title,
				// description and type arrays under the asset folder, with shuffle mode from the
				// saved preference and repeat off.
				final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

				builder.folder = "Radio188776/radio_playlist_134";

				final Playlist.PlaylistExpander resourceBuilder = builder.addTracks(
						this,
						R.array.Radio188776_track_files,
						R.array.Radio188776_track_titles,
						R.array.Radio188776_track_descriptions,
						R.array.Radio188776_track_types);

				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				// The class name is also the id expandPlaylist gives its builder, so playlists
				// from both paths carry the same id.
				resourceBuilder.id = getClass().getName();

				playlist = resourceBuilder.build();

				// Sets up the adapter; auto-play inside it waits until audioService is set, which
				// normally happens later in the connection callback.
				refreshPlaylistView();
			}
		}
		else
		{
			// While the manager is busy the playlist stays null; on a fresh start both flags take
			// the expandability result, while after recreation the restored values are kept.
			if (savedInstanceState == null)
			{
				// Chained assignment: needRefreshAction gets the same value as playlistExpandable.
				needRefreshAction =
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Radio188776_track_types,
						R.array.Radio188776_track_files);
			}

			// Shows progress on the refresh action, or defers it until the menu exists, while an
			// expansion is running.
			if (Radio188776_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		//endregion

		//region onCreate - Static UI Settings

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		//endregion

		//region onCreate - Ads

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		//endregion

		//region onCreate - Miscellaneous

		@SuppressWarnings("deprecation")
		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		// The display may be null, in which case rotation stays -1.
		if (display != null)
			rotation = display.getRotation();

		// -1 tells applyThemeColor to take the text color from the toolbar theme.
		applyThemeColor(-1);

		//endregion
	}

	/**
	 * With the showDialog API the platform calls this once per id and keeps the dialog until
	 * removeDialog; onPrepareDialog then runs before every showing.
	 */
	@Override
	protected Dialog onCreateDialog(final int id)
	{
		Dialog dialog;

		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				// Kept in a field so that prepareForDialog can fill it and onSaveInstanceState can
				// read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog =
						new AlertDialog.Builder(this)
								.setTitle(R.string.track_info_dialog_title)
								.setView(trackInfoView)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
								{

									@Override
									public void onClick(final DialogInterface dialog, final int which)
									{
										// Both closing paths clear the flag, so a recreated
										// activity does not show the dialog again.
										showingTrackInfo = false;
									}
								})
								.setOnCancelListener(new DialogInterface.OnCancelListener()
								{

									@Override
									public void onCancel(final DialogInterface dialog)
									{
										showingTrackInfo = false;
									}
								})
								.create();

				break;
			}

			case DIALOG_WAITING_TRACK_INFO:
			{
				final ProgressDialog progressDialog = new ProgressDialog(this);

				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{

					@Override
					public void onCancel(final DialogInterface dialog)
					{
						// Cancelling drops the running fetch and removes the dialog, so a later
						// request builds a new one and onPrepareDialog starts a new fetch.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingInfoItem = null;
							removeDialog(DIALOG_WAITING_TRACK_INFO);
						}
					}
				});

				break;
			}

			default:
			{
				dialog = super.onCreateDialog(id);

				break;
			}
		}

		return (dialog);
	}

	/**
	 * Fills dialog 2 from the trackInfo fields; onPrepareDialog and the track info pieces call it.
	 */
	void prepareForDialog()
	{
				// Does nothing unless the dialog is meant to be showing and its view has been
				// inflated.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleText;

					titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

					// The title falls back to the track_has_no_title string when the title is null
					// or empty.
					if (titleText != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
							titleText.setText(trackInfoTitle);
						else
							titleText.setText(getString(R.string.track_has_no_title));
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

					// Artist, album, year, shoutcast and description each follow the same rule: a
					// non-empty value shows its heading, divider line and text, while null or
					// empty hides all three with GONE.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);

						if (line != null)
							line.setVisibility(View.VISIBLE);

						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);

						if (line != null)
							line.setVisibility(View.GONE);

						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);

						if (line != null)
							line.setVisibility(View.VISIBLE);

						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);

						if (line != null)
							line.setVisibility(View.GONE);

						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);

						if (line != null)
							line.setVisibility(View.VISIBLE);

						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);

						if (line != null)
							line.setVisibility(View.GONE);

						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);

						if (line != null)
							line.setVisibility(View.VISIBLE);

						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);

						if (line != null)
							line.setVisibility(View.GONE);

						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);

						if (line != null)
							line.setVisibility(View.VISIBLE);

						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null)
							{
								// The scroll is posted so it runs after the new text has been laid
								// out; trackInfoScrollY is read when the runnable runs.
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
							heading.setVisibility(View.GONE);

						if (line != null)
							line.setVisibility(View.GONE);

						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				prepareForDialog();

				break;
			}

			case DIALOG_WAITING_TRACK_INFO:
			{
				// Without a pending item there is nothing to fetch, so the waiting dialog is
				// removed in a posted runnable, after this prepare callback has returned.
				if (pendingInfoItem != null)
				{
					final AudioItem pendingItem = pendingInfoItem;

					// Live streams get stream status; other items get file metadata from an asset
					// or remote task, both reported through the dialog callback.
					if (pendingItem.type.isLiveStream())
					{
						// fetch the stream status
						if (isNewBadHtml(pendingItem.uri))
						{
							pendingInfoItem = pendingItem;

							final StreamInfoTask.ResultListener callback = new StreamInfoTask.ResultListener()
							{

								@Override
								public void onStreamInfo(final StreamInfo info)
								{
									showTrackInfo(pendingItem, info);
								}
							};

							// The task result goes to showTrackInfo, which closes this dialog and
							// opens the info dialog.
							final StreamInfoTask streamTask = new StreamInfoTask(callback);

							infoTask = streamTask;
							streamTask.execute(pendingItem.uri);
						}
						else
							showTrackInfo(pendingItem, StreamInfo.unknown());
					}
					else
					{
						// Stored again so that the pending state matches the task started below.
						pendingInfoItem = pendingItem;

						final TrackInfoCallback callback = new Radio188776TrackInfoDialogCallback(this, pendingItem);

						// Assets are opened by path inside the app's assets. Example: uri "a.mp3"
						// with folder "Radio188776/radio_playlist_134" opens
						// "Radio188776/radio_playlist_134/a.mp3"; an empty folder leaves the uri
						// alone.
						if (pendingItem.isAsset())
						{
							infoTask = new AssetInfoTask(callback);

							try
							{
								String fname = pendingItem.uri;
								// When no playlist exists yet, the folder the playlist builders
								// use is assumed.
								final String subDir = playlist != null ? playlist.folder : "Radio188776/radio_playlist_134";

								if (subDir != null && !"".equals(subDir))
									fname = subDir + "/" + fname;

								((AssetInfoTask) infoTask).execute(getAssets().openFd(fname));
							}
							catch (final IOException e)
							{
								// On an open failure the fetch state is cleared and the dialog
								// shows info built from the item alone, with null stream info.
								e.printStackTrace();
								infoTask = null;
								pendingInfoItem = null;

								if (handler != null)
								{
									handler.post(new Runnable()
									{

										@Override
										public void run()
										{
											showTrackInfo(pendingItem, null);
										}
									});
								}
							}
						}
						else
						{
							// Any other item is read from its uri in the background.
							final RemoteInfoTask remoteTask = new RemoteInfoTask(callback);

							infoTask = remoteTask;
							remoteTask.execute(pendingItem.uri);
						}
					}
				}
				else
				{
					if (handler != null)
					{
						handler.post(new Runnable()
						{

							@Override
							public void run()
							{
								removeDialog(DIALOG_WAITING_TRACK_INFO);
							}
						});
					}
				}

				break;
			}

			default:
			{
				// do nothing
				break;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// When sharing is visible the share item is always shown in the bar with its icon;
		// otherwise it is removed from the menu.
		if (shareVisible)
		{
			final MenuItem item = menu.findItem(R.id.share);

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
			menu.removeItem(R.id.share);

		// The refresh item is kept only for expandable playlists, and a deferred progress request
		// is applied now that it exists.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady)
				showRefreshAction();
		}
		else
		{
			// Clearing the reference makes showRefreshAction defer instead of touching a removed
			// item.
			refreshMenuItem = null;

			menu.removeItem(R.id.refresh);
		}

		return (super.onCreateOptionsMenu(inflater, menu, true));
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		return (super.onPrepareOptionsMenu(menu));
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.refresh:
			{
				// The scroll position is saved first, so refreshPlaylistView can restore it when
				// the expanded playlist arrives.
				saveListState();

				expandPlaylist();

				final String action = getAnalyticsEvent();
				final String screenName = getActivityTitleForAnalytics();

				Analytics.logEvent("Radio", "Refresh", "Radio188776");

				handled = true;

				break;
			}

			// This screen has no current-track view to jump to, so the item only shows a message.
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				handled = true;

				break;
			}

			// The three repeat items count as handled only when a playlist exists; otherwise the
			// item passes on to the superclass.
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);

					handled = true;
				}
				else
					handled = false;

				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

					handled = true;
				}
				else
					handled = false;

				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

					handled = true;
				}
				else
					handled = false;

				break;
			}

			// handled stays false for both shuffle items, so after the mode is stored the item is
			// also passed to super.onOptionsItemSelected.
			case R.id.shuffle_mode_on:
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;

				break;
			}

			case R.id.shuffle_mode_off:
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;

				break;
			}

			// Share text comes, in order, from the service's now-playing text plus the uri of a
			// remote current item, then from the playlist's current item, then from the app name.
			case R.id.share:
			{
				String statusStr = "";

				if (audioService != null && audioService.hasTrack())
				{
					final String trackName = audioService.getNowPlayingText();

					// The placeholder no_track text is not shared as a title.
					if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
						statusStr = getString(R.string.listening_to, trackName);

					final AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null && currentItem.isRemote())
					{
						if (statusStr.length() > 0)
							statusStr += " ";

						statusStr += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
					statusStr = describeNowPlaying(playlist.getCurrentItem());

				// Example: nothing playing and no current index gives the listening_to text built
				// around the app name.
				if (statusStr.length() == 0)
					statusStr = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));

				final Intent sendIntent = new Intent(Intent.ACTION_SEND);

				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, statusStr);
				startActivity(sendIntent);

				handled = true;

				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				handled = true;
				break;
			}

			default:
			{
				handled = false;

				break;
			}
		}

		// Items not handled here go to the superclass, which also receives the shuffle items.
		return (handled || super.onOptionsItemSelected(item));
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		// REQUEST_CODE_SETTINGS marks the return from the system write-settings screen opened by
		// requestWriteSettingsPermission.
		if (requestCode == REQUEST_CODE_SETTINGS)
		{
			// If the user granted the setting, the stored ringtone request continues; a denial
			// drops it.
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					handleRingtoneRequest(pendingRequestCode, pendingTrackIndex);
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
	{
		switch (requestCode)
		{
			// Same mapping as handleRingtoneRequest: 1 gives type 1, 2 gives type 2, 3 gives type
			// 4. The track index is taken from pendingTrackIndex.
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Pending values are cleared after every result, including codes handed to the superclass.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists talk to the manager: an expanded status triggers a new
		// expansion and a saved status a reload that accepts a file up to one day old.
		if (playlistExpandable)
		{
			AdManager.refresh();

			final PlaylistStatus status = Radio188776_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(1000 * 60 * 60 * 24);
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onRestoreInstanceState(final Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the instance is being retained across a configuration change; onPause clears
		// it again.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		// Every key written here is read back in onCreate under the same name.
		super.onSaveInstanceState(outState);

		//@formatter:off
		if (pendingInfoItem != null)       outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		       // pendingInfoItem is written only when non-null, so getParcelable returns null on
		       // restore when no fetch was pending.
		       outState.putString("LastBad7Html", lastBadHtml);
		       outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// no offset is written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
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
		       // The refresh and expandability flags are saved so that onCreate can keep them
		       // while the manager is still busy.
		       outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		       outState.putBoolean("NeedRefreshAction", needRefreshAction);
		       outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		       outState.putString("StatusText", statusText);
		//@formatter:on
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Refreshed each time the activity becomes visible.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binding happens once per start; serviceBindRequested blocks a second request while the
		// first connection is still pending.
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;

			final Intent intent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this, AudioService.class);

			// Player type STREAM_MUSIC is the value this screen sends with every service request.
			intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
			// BIND_AUTO_CREATE creates the service if needed; the connection callback then fills
			// audioService.
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		if (!cacheBindRequested)
		{
			// If bindService returns false the flag stays false and the next onStart tries again.
			cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, Radio188776.this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, so a repeated onStart without
		// onStop leaves the existing one in place; all go through LocalBroadcastManager and so
		// only see broadcasts from this process.
		if (audioServiceReceiver == null)
		{
			final IntentFilter audioServiceFilter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");

			audioServiceFilter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
		}

		if (setRingtoneReceiver == null)
		{
			final IntentFilter setRingtoneServiceFilter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");

			setRingtoneServiceFilter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
			setRingtoneServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneServiceFilter);
		}

		if (playlistManagerReceiver == null)
		{
			final IntentFilter playlistManagerFilter = new IntentFilter("net.mivorio.dev278432.app406510.Radio188776.PlaylistManager.broadcast.PLAYLIST_LOADED");

			playlistManagerFilter.addAction("net.mivorio.dev278432.app406510.Radio188776.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("net.mivorio.dev278432.app406510.Radio188776.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("net.mivorio.dev278432.app406510.Radio188776.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("net.mivorio.dev278432.app406510.Radio188776.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
		}

		// Has no effect until audioService is set and plays this playlist.
		updatePlaybackUi();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Saves the scroll position and playback position each time the activity leaves the
		// foreground.
		saveListState();

		retainingInstance = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// The playlist is saved on stop unless the manager is already saving or expanding it.
		if (playlistExpandable && !Radio188776_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		// Cancelled with interrupt; its onPostExecute does nothing once cancelled.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds even if only a request was made and no connection arrived yet; audioService
		// itself is kept until onDestroy.
		if (serviceBound || serviceBindRequested)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		// The cache service reference is dropped here, so cache actions fall back to start intents
		// until the next connection.
		if (cacheBindRequested)
		{
			unbindService(cacheServiceConnection);
			cacheBindRequested = false;
			cacheServiceBound = false;
			audioCacheService = null;
		}

		// Each receiver is unregistered and nulled, so onStart registers a new one.
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// These views are looked up again on next use; setTrackTitle and resetProgress find them
		// lazily.
		trackTitleView = null;
		seekBar = null;

		// Collapses any progress on the refresh item and clears the deferred request.
		hideRefreshAction();
	}

	@Override
	public void onDestroy()
	{
		// A fetch still running is cancelled so that its callback does not arrive for a destroyed
		// activity.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingInfoItem = null;
		if (blinker != null)
			blinker.stop();
		// Only now is the service reference dropped.
		audioService = null;

		super.onDestroy();
	}

	/**
	 * The empty body means no code runs when the user leaves the activity, and the superclass
	 * version is not called.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}

	//endregion

	//region Overrides

	@Override
	protected boolean isDetailActivity()
	{
		return (false);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return (false);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return (true);
	}

	@Override
	protected void setContentView()
	{
		// The layout holds the music_controls stub, the recycler and the content ad container that
		// onCreate looks up.
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Loads the content ad again into the same container onCreate used.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onToolbarSwatchReady(final int accentColor, final int windowBackgroundColor)
	{
		// An accent of -1 means none, so the controls keep their background; windowBackgroundColor
		// is passed on, where -1 again means the theme color.
		if (accentColor != -1)
		{
			toolbarColor = accentColor;
			final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}

		applyThemeColor(windowBackgroundColor);
	}

	//endregion

	//region Interfaces

	@Override
	public final void onItemClick(final int which)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (which < 0)
			return;

		// Playing the track also sends the playlist to the service.
		playTrack(which);

		final String action = getAnalyticsEvent();
		final String screenName = getActivityTitleForAnalytics();

		Analytics.logEvent("Radio", "Play", "Radio188776");
	}

	@Override
	public final void onCreateContextMenu(final ContextMenu menu, final int position)
	{
		// Each menu item carries its action in the group id and the row position in the item id;
		// onContextItemSelected decodes both.
		if (playlist != null && playlist.isValidIndex(position))
		{
			final AudioItem item = playlist.getItem(position);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// Group 6 opens track info and is offered only when the row has an item.
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// The ringtone item also needs phone hardware, while notification and alarm need only
			// their flags.
			if (ringtoneAllowed && hasPhoneHardware())
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);

			if (notificationAllowed)
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);

			if (alarmAllowed)
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);

			if (shareAllowed)
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	//endregion

	//region Handlers

	@Override
	public void onClick(final View v)
	{
		if (v == null)
			return;

		switch (v.getId())
		{
			// Play hands this playlist to the service and starts the play action at the playlist's
			// current index, or 0 when there is no playlist.
			case R.id.play:
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = AudioManager.STREAM_MUSIC;
					startService(new Intent(audioService.getPlayAction(), null, this, audioService.getClass()).putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0).putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC));

					final String action = getAnalyticsEvent();
					final String screenName = getActivityTitleForAnalytics();

					Analytics.logEvent("Radio", "Play", "Radio188776");
				}

				break;
			}

			case R.id.pause:
			{
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));

				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

				break;
			}

			// When the service is playing this playlist it moves the track; otherwise only the
			// local current index moves and the rows are redrawn.
			case R.id.prev:
			{
				if (isPlayingThisPlaylist())
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				else if (playlist != null)
				{
					playlist.previous();

					final RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();

				break;
			}

			// Same split as previous: service action when this playlist is playing, otherwise a
			// manual advance of the local list.
			case R.id.next:
			{
				if (isPlayingThisPlaylist())
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceMode.MANUAL);

					final RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();

				break;
			}

			// Toggles between sequential and shuffle and shows which mode is now on.
			case R.id.indicator_shuffle:
			{
				final Playlist.ShuffleMode mode = getPlaylistMode();

				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

				break;
			}

			case R.id.indicator_repeat:
			{
				// A null playlist or repeat mode counts as OFF.
				final Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
				// step.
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

				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		// The item id holds the row position set in onCreateContextMenu.
		final int currentTrack = item.getItemId();

		// An id of -1 does not come from this screen's rows, so the superclass handles it.
		if (currentTrack == -1)
			return (super.onContextItemSelected(item));

		boolean logPlay = false;

		switch (item.getGroupId())
		{
			case 1: // Ringtone
			{
				if (ringtoneAllowed)
				{
					// On devices that need the write-settings grant, the user is first sent to the
					// system screen; the request then continues in onActivityResult.
					if (canWriteSettings())
						handleRingtoneRequest(1, currentTrack);
					else
						requestWriteSettingsPermission(1, currentTrack);
				}

				break;
			}

			case 2: // Notification sound
			{
				if (notificationAllowed)
				{
					if (canWriteSettings())
						handleRingtoneRequest(2, currentTrack);
					else
						requestWriteSettingsPermission(2, currentTrack);
				}

				break;
			}

			case 3: // Alarm sound
			{
				if (alarmAllowed)
				{
					if (canWriteSettings())
						handleRingtoneRequest(3, currentTrack);
					else
						requestWriteSettingsPermission(3, currentTrack);
				}

				break;
			}

			// Sharing a row uses describeNowPlaying for that item, with the app name as fallback
			// when the description is empty.
			case 4: // Share track
			{
				if (shareAllowed)
				{
					Intent sendIntent = null;

					if (playlist != null)
					{
						final AudioItem selectedItem = playlist.getItem(currentTrack);

						if (selectedItem != null)
						{
							String statusStr = describeNowPlaying(selectedItem);

							if (statusStr.length() == 0)
								statusStr = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));

							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, statusStr);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
									.show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();

					if (sendIntent != null)
						startActivity(sendIntent);
				}

				break;
			}

			// Marks the item as pending and shows the waiting dialog; onPrepareDialog starts the
			// fetch.
			case 6: // Track info
			{
				if (playlist != null)
				{
					final AudioItem audioItem = playlist.getItem(currentTrack);

					if (audioItem != null)
					{
						pendingInfoItem = audioItem;

						showDialog(DIALOG_WAITING_TRACK_INFO);
					}
				}

				break;
			}

			// Group 11 downloads a non-live downloadable track and then plays it through a
			// PendingIntent started after the download.
			case 11:
			{
				if (playlist != null)
				{
					final AudioItem selectedItem = playlist.getItem(currentTrack);

					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
					{
						// Separate request codes keep the play and load PendingIntents from being
						// matched to earlier ones with the same intent.
						final int requestCode = RequestCodes.next();
						final Playlist currentPlaylist = playlist;
						final String fileTitle = selectedItem.title;
						final Intent playItent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null, this, AudioService.class);

						playItent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", currentTrack);
						playItent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);

						if (currentPlaylist != null)
							playItent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", currentPlaylist.id);

						playItent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX", Radio188776_PlaylistManager.getActionPrefix());

						if (fileTitle != null && !fileTitle.isEmpty())
							playItent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", fileTitle);

						// The play intent carries a PendingIntent that loads the saved playlist
						// file, together with the manager's action prefix.
						Intent loadIntent = Radio188776_PlaylistManager.createLoadIntent(this, "Radio188776_playlist.json");
						PendingIntent loadPendingIntent = PendingIntent
								.getService(this, RequestCodes.next(), loadIntent, 0);

						playItent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

						// Flags 0 create or return a PendingIntent for this request code.
						final PendingIntent pendingPlayItent = PendingIntent
								.getService(this, requestCode, playItent, 0);

						if (pendingPlayItent != null)
						{
							// Uses the bound cache service directly when connected; otherwise a
							// DOWNLOAD intent with AUTOPLAY true carries the same PendingIntent.
							if (audioCacheService != null)
								audioCacheService.downloadFile(selectedItem.uri, false, true, pendingPlayItent);
							else
							{
								Intent downloadIntent = new Intent(
										"net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
										AudioCacheService.class);

								downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", selectedItem.uri);
								downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
								downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", pendingPlayItent);
								startService(downloadIntent);
							}

							logPlay = true;
						}
						else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
									.show();
					}
				}

				break;
			}

			case 12:
			{
				if (playlist != null)
				{
					final AudioItem selectedItem = playlist.getItem(currentTrack);

					if (selectedItem != null)
					{
						// Group 12 downloads without playing, only for non-live downloadable
						// items.
						if (selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
						{
							if (audioCacheService == null)
							{
								final Intent downloadIntent = new Intent(
										"net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
										AudioCacheService.class);

								downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", selectedItem.uri);
								downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
							else
								audioCacheService.downloadDefault(selectedItem.uri);
						}
					}
				}

				break;
			}

			case 13:
			{
				// Cancelling a download needs the bound cache service; without it nothing happens.
				if (playlist != null && audioCacheService != null)
				{
					final AudioItem selectedItem = playlist.getItem(currentTrack);

					if (selectedItem != null)
						audioCacheService.cancelDownload(selectedItem.uri);
				}

				break;
			}

			// Groups 14 and 15 both play the row.
			case 14:
			case 15:
				playTrack(currentTrack);

				logPlay = true;

				break;

			// Group 16 pauses only when this playlist is the service's current one and the row is
			// its current track.
			case 16:
			{
				boolean transitionToPaused = false;

				if (audioService != null && playlist != null)
				{
					final boolean isCurrent = playlist.matches(audioService.getPlaylist());
					// Pause and stop apply only when this playlist is the service's current one
					// and the track is the current one.
					final boolean isPlayable = (isCurrent && playlist.isCurrentIndex(currentTrack));

					transitionToPaused = (isCurrent && isPlayable);

					if (transitionToPaused)
					{
						audioService.playerType = AudioManager.STREAM_MUSIC;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}

				break;
			}

			// Group 17 stops under the same conditions as pause.
			case 17:
			{
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(currentTrack))
				{
					audioService.playerType = AudioManager.STREAM_MUSIC;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				break;
			}

			// Group 18 resets the stored progress of a row to 0, stopping playback first if the
			// row is the one playing.
			case 18:
			{
				boolean reset = false;

				if (audioService != null && playlist != null)
				{
					// True only when the service plays this playlist and the row is its current
					// index.
					final boolean isCurrent = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(currentTrack));

					if (isCurrent)
					{
						audioService.playerType = AudioManager.STREAM_MUSIC;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();

						if (audioCacheService != null)
							audioCacheService.setItemProgress(playlist.getUri(currentTrack), 0);

						reset = true;
					}
					else if (audioCacheService != null)
					{
						// For a row that is not playing, the reset needs the bound cache service.
						audioCacheService.setItemProgress(playlist.getUri(currentTrack), 0);
						reset = true;
					}

					if (reset)
					{
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}

				break;
			}

			// Group 19 deletes the cached file, directly through the bound service or through a
			// DELETE intent.
			case 19:
			{
				if (playlist != null)
				{
					final AudioItem selectedItem = playlist.getItem(currentTrack);

					if (selectedItem != null)
					{
						if (audioCacheService == null)
						{
							Intent deleteIntent = new Intent(
									"net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null, getApplicationContext(),
									AudioCacheService.class);

							deleteIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", selectedItem.uri);
							startService(deleteIntent);
						}
						else
							audioCacheService.deleteCachedFile(selectedItem.uri);
					}
				}

				break;
			}

			default:
				return (super.onContextItemSelected(item));
		}

		// One play event is logged for groups 11, 14 and 15.
		if (logPlay)
		{
			final String action = getAnalyticsEvent();
			final String screenName = getActivityTitleForAnalytics();

			Analytics.logEvent("Radio", "Play", "Radio188776");
		}

		// Every listed group reports the item as handled, even when its conditions left nothing to
		// do.
		return (true);
	}

	//endregion

	//region Receivers

	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(final ComponentName className, final IBinder binder)
		{
			// The binder exposes the service through serviceRef; the checks below guard against a
			// null reference.
			final ServiceBinder sBinder = (ServiceBinder) binder;

			audioService = (AudioService) sBinder.serviceRef.get();
			serviceBound = true;

			// Updates title, time and buttons now that the service state can be read.
			updatePlaybackUi();

			// A paused playback of this playlist shows a steady time instead of blinking.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
					blinker.stop();
			}

			if (playlist != null && audioService != null)
			{
				final Playlist serviceList = audioService.getPlaylist();

				// A service without a playlist gets this one, without auto-play.
				if (serviceList == null || serviceList.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = AudioManager.STREAM_MUSIC;
					audioService.setAutoPlay(false);
				}
				else if (playlist.matches(serviceList))
				{
					// When the two lists match, the activity adopts the service's instance so that
					// both share one current index, and the adapter is switched to it.
					playlist = serviceList;
					audioService.playerType = AudioManager.STREAM_MUSIC;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

					if (adapter != null)
						adapter.setPlaylist(serviceList);
				}

				// Example: a stopped service gives true, a service paused on another playlist
				// gives true, and a service paused on this playlist gives false, so it is resumed
				// only by the user.
				final boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));

				// An explicit auto-play track takes priority over the plain start; both flags are
				// consumed whether or not playback started.
				if (autoPlayTrack >= 0)
				{
					if (canAutoPlay)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					if (canAutoPlay)
						playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName name)
		{
			// audioService is kept; only the bound flag drops.
			serviceBound = false;
		}
	};


	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(final ComponentName className, final IBinder service)
		{
			final ServiceBinder sBinder = (ServiceBinder) service;

			audioCacheService = (AudioCacheService) sBinder.serviceRef.get();
			cacheServiceBound = true;

			// Each connection selects the shared cache file and then loads this screen's cache
			// file if it exists, in that order.
			audioCacheService.switchCurrentFile( "audio_cache.dat" );
			audioCacheService.loadFileIfAvailable( "Radio188776_cache.dat" );
		}

		@Override
		public void onServiceDisconnected(final ComponentName name)
		{
			// The pending dialog task is dropped along with the connection.
			cacheServiceBound = false;
			pendingDialogTask = null;
		}
	};

	public class AudioServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			// Broadcasts are ignored unless the service is playing this playlist.
			if (!isPlayingThisPlaylist())
				return;

			if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action))
			{
				String stateText = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
				intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);

				// The STATE extra must name a PlaybackState constant; Enum.valueOf throws on a
				// null or unknown name.
				switch (AudioService.PlaybackState.valueOf(stateText))
				{
					case Playing:
					{
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						startTimeBlink();

						break;
					}

					// Preparing shows the new title, resets seek bar and time to zero and starts
					// the blink.
					case Preparing:
					{
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						updatePlayPauseButtons(true);
						startTimeBlink();

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTimeText("0:00");

						break;
					}

					// Paused stops the blink, leaving the time as it is.
					case Paused:
					{
						updatePlayPauseButtons(false);

						if (blinker != null)
							blinker.stop();

						break;
					}

					// Stopped resets progress and blinks the time.
					case Stopped:
					{
						resetProgress();
						updatePlayPauseButtons(false);
						startTimeBlink();

						// After a stop, a real title is cleared to blank while the no_track
						// placeholder is kept.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");

						break;
					}

					default:
						break;
				}

				// Rows are redrawn after every state change so that they can reflect the new
				// state.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action))
			{
				// The seek position updates the bar when it exists and the time text in both
				// cases.
				if (seekBar != null)
				{
					int seekPos = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				}
				else
				{
					int seekPos = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);

					setCurrentTimeText(TimeFormatter.format(seekPos));
				}
			}
			else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");

				// Empty text becomes the no_track string; a real title arriving while stopped and
				// already showing a track is blanked.
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
					text = "";

				setTrackTitle(text);
			}
			else if ("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action))
			{
				// nothing to do
			}
			else if ("net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action))
			{
				// An error message replaces the title; a missing message leaves it as it was.
				String text = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");

				if (text != null)
					setTrackTitle(text);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET".equals(action))
			{

			}
			else if ("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR".equals(action))
			{

			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("net.mivorio.dev278432.app406510.Radio188776.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the playlist is replaced: the service has no playlist or matches
				// the old one.
				final boolean isCurrent = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				// Modes are read before the swap because getPlaylistMode falls back to the current
				// playlist's shuffle mode.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				final Playlist newPlaylist = Radio188776_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					// A freshly loaded playlist gets the repeat mode from getRepeatMode and the
					// shuffle mode from getPlaylistMode.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The service's current index is carried over, the list is redrawn and the
					// loaded playlist is saved again.
					syncPlaylist(playlist);
					refreshPlaylistView();
					savePlaylist();

					// The service gets the new playlist only if it was playing the old one or had
					// none.
					if (isCurrent)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = AudioManager.STREAM_MUSIC;
					}

					updatePlaybackUi();

					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
							blinker.stop();
					}
				}

				return;
			}

			// No saved playlist could be used, so it is built anew from the resource arrays.
			if ("net.mivorio.dev278432.app406510.Radio188776.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();

				return;
			}

			// Same steps as a load, minus the save, since the expand request already asked the
			// manager to save afterwards; the refresh progress is then hidden.
			if ("net.mivorio.dev278432.app406510.Radio188776.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				final boolean isCurrent = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				final Playlist newPlaylist = Radio188776_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylist(playlist);
					refreshPlaylistView();

					if (isCurrent)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = AudioManager.STREAM_MUSIC;
					}
				}

				// Hidden whether or not a new playlist was available.
				hideRefreshAction();

				return;
			}

			if ("net.mivorio.dev278432.app406510.Radio188776.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				return;
			}

			if ("net.mivorio.dev278432.app406510.Radio188776.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only an ERROR_EXPANDING status is acted on, by hiding the refresh progress.
				final String result = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");

				if (result != null)
				{
					// The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
					final PlaylistStatus status = PlaylistStatus.valueOf(result);

					switch (status)
					{
						case ERROR_EXPANDING:
						{
							hideRefreshAction();

							break;
						}

						default:
							break;
					}
				}
			}
		}
	}

	//endregion

	//region Custom

	private void setTrackTitle(final String text)
	{
		// statusText is stored even when the view cannot be found, so it can still be saved and
		// restored.
		statusText = text;

		// Looked up lazily because onStop and playTrack null the field.
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	private void setCurrentTimeText(final String text)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);

		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	private boolean isPlayingThisPlaylist()
	{
		// Matching is decided by Playlist.matches; a null service or playlist gives false.
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	private void loadPlaylist(final long maxAgeMillis)
	{
		final Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio188776.PlaylistManager.action.LOAD", null, this, Radio188776_PlaylistManager.class);

		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio188776_playlist.json");
		// The maximum age tells the manager how old a saved file may be; the result comes back as
		// a broadcast.
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist()
	{
		final Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio188776.PlaylistManager.action.SAVE", null, this, Radio188776_PlaylistManager.class);

		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio188776_playlist.json");
		// The intent carries only the file name; the playlist itself is handed over through
		// setCurrentPlaylist before the service starts.
		Radio188776_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void playTrack(final int index)
	{
		// The local index is set even when no service is connected yet.
		if (playlist != null)
			playlist.setCurrentIndex(index);

		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item is read from the adapter; without an adapter or a service nothing is started.
		final AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = AudioManager.STREAM_MUSIC;
			audioService.setAutoPlay(false);

			final Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			service.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", index);
			startService(service);

			// Nulling the view makes updatePlaybackUi call setTrackTitle with the service's new
			// now-playing text.
			trackTitleView = null;

			// If the service is not bound, the play intent itself is used to bind, so the
			// connection callback updates the screen; otherwise the screen is updated now.
			if (!serviceBound)
			{
				serviceBindRequested = true;
				bindService(service, audioServiceConnection, BIND_AUTO_CREATE);
			}
			else
				updatePlaybackUi();
		}
	}

	private void updatePlaybackUi()
	{
		// Only runs when the service is connected and playing this playlist.
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				int seekPos = audioService.getPosition();
				// A position of -1 shows as "0:00".
				String currentTime = (seekPos != -1) ? TimeFormatter.format(seekPos) : "0:00";

				setCurrentTimeText(currentTime);

				if (audioService.isPlaying())
				{
					if (timeCurrentView != null)
					{
						// Removing first keeps only one progress loop running; the runnable then
						// reschedules itself every second while playing.
						timeCurrentView.removeCallbacks(progressUpdater);
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
			else
				setCurrentTimeText("0:00");

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private Runnable progressUpdater = new Runnable()
	{

		@Override
		public void run()
		{
			// Reposts itself every 1000 ms only while the service reports playing, so the loop
			// ends on pause or stop.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int seekPos = audioService.getPosition();

					// Example: a position of 65000 is passed to TimeFormatter as is, while -1
					// shows "0:00".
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
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					int seekPos = audioService.getPosition();

					if (seekPos != -1)
						setCurrentTimeText(TimeFormatter.format(seekPos));
					else
						setCurrentTimeText("0:00");

					if (audioService.isPlaying())
						timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private boolean canWriteSettings()
	{
		// Before API 23 there is no write-settings grant, so this is true.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
	}

	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, which tells them apart by the which argument.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
	{
		// Stored first so that onActivityResult can resume the request.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(final DialogInterface dialog, final int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						// Opens the system write-settings screen for this package; the answer
						// arrives in onActivityResult with REQUEST_CODE_SETTINGS.
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

						intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
						startActivityForResult(intent, REQUEST_CODE_SETTINGS);

						break;
					}

					default:
					{
						// Any other button drops the pending request.
						pendingRequestCode = -1;
						pendingTrackIndex = -1;

						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener()
		{

			@Override
			public void onCancel(final DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	private void showRefreshAction()
	{
		// Expands the refresh item's action view when the menu exists; otherwise the request is
		// kept for onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	private void hideRefreshAction()
	{
		// Collapsing needs the menu item, but the deferred request is cleared either way.
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);

		startProgressWhenReady = false;
	}

	private void expandPlaylist()
	{
		final Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio188776.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio188776_PlaylistManager.class);
		// The manager gets a playlist with folder, id and modes but no tracks; the tracks come
		// from the resource ids in the intent.
		final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

		builder.folder = "Radio188776/radio_playlist_134";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = this.getClass().getName();

		// The empty playlist is handed over through the static setter before the service starts.
		Radio188776_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Radio188776_track_files);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio188776_track_titles);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio188776_track_descriptions);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio188776_track_types);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio188776_playlist.json");
		// Asks the manager to save after expanding, so the EXPANDED handler does not save again.
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Shows progress on the refresh item until the EXPANDED or ERROR_EXPANDING broadcast.
		showRefreshAction();
	}

	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;
		// The saved preference wins over any playlist or service mode.
		final String savedMode = getPrefs().getString("PLAYLIST_MODE", null);

		// A stored name that is not a ShuffleMode constant makes valueOf throw.
		if (savedMode != null)
			mode = Playlist.ShuffleMode.valueOf(savedMode);

		// Without a saved value the mode comes from the playlist, then the service, then
		// SEQUENTIAL.
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return (mode);
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		// No saved value gives OFF.
		String modeName = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
		return modeName != null ? Playlist.RepeatMode.valueOf(modeName) : Playlist.RepeatMode.OFF;
	}

	private SharedPreferences getPrefs()
	{
		// One private file holds both the shuffle and the repeat preference.
		return (getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", Context.MODE_PRIVATE));
	}

	private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String text)
	{
		// The new mode goes to the local playlist, to the service's playlist and to the
		// preference, so all three agree.
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;

		final Playlist svcPlaylist = (audioService != null) ? audioService.getPlaylist() : null;

		if (svcPlaylist != null)
			svcPlaylist.shuffleMode = shuffleMode;

		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the new value is stored before any later read.
				editor.commit();
			}
		}

		if (text != null && text.length() > 0)
			showToast(text);
	}

	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String text)
	{
		// The service applies repeat mode through its own method rather than its playlist field.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (text != null && text.length() > 0)
			showToast(text);
	}

	private void showToast(final String text)
	{
		if (text != null && text.length() > 0)
		{
			// The toast is created once with empty text and then reused.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	private boolean isNewBadHtml(String html)
	{
		// True for a non-null uri that is not the last stream whose info fetch failed.
		return (html != null && !html.equals(lastBadHtml));
	}

	private void applyThemeColor(int windowBackgroundColor)
	{
		// -1 means take the text color from the toolbar theme; any other value is used as the
		// color itself.
		if (windowBackgroundColor == -1)
		{
			//@formatter:off
			int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				Context color = ThemeUtils.getThemedContext(this, theme);
				textColor = ThemeUtils.getTextColor(color);
			}
			//@formatter:on
		}
		else
			textColor = windowBackgroundColor;

		// The dark color starts as the text color and is replaced by the theme accent when a
		// toolbar theme exists.
		textColorDark = textColor;

		//@formatter:off
		int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		// A theme of 0 means the attribute did not resolve, so the defaults stay.
		if (theme != 0)
		{
			Context color = ThemeUtils.getThemedContext(this, theme);
			textColorDark = ThemeUtils.getAccentColor(color, textColor);
		}
		//@formatter:on

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(textColor);

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(textColor);

		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null)
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
	}

	private String describeNowPlaying(AudioItem item)
	{
		// Returns "" when there is nothing to say, so callers can fall back to the app name.
		String nowPlaying = "";

		if (item != null)
		{
			// Extra parts go in parentheses after the title, joined by ", ".
			if (item.title != null && item.title.length() > 0)
			{
				String title = item.title;
				String artist = item.artist;
				String album = item.album;
				// The third part is item.year, held in a variable named genre.
				String genre = item.year;

				//@formatter:off
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasGenre = (genre != null && genre.length() > 0);

				// Example: title "Song", artist "A", no album and year "1999" gives "Song (A,
				// 1999)"; only a title gives "Song".
				if (hasArtist || hasAlbum || hasGenre)
				{
					title = title
								+ " (";

					if (hasArtist)
					{
						title = title + artist;
						
						if (hasAlbum)
							title = title
										+ ", "
										+ album;

						if (hasGenre)
							title = title
										+ ", "
										+ genre;
					}
					else if (hasAlbum)
					{
						title = title + album;
						
						if (hasGenre)
							title = title
										+ ", "
										+ genre;
					}
					else if (hasGenre)
						title = title + genre;

					title = title
							+ ")";

				}
				//@formatter:on

				if (item.isRemote())
				{
					//@formatter:off
					if (title.length()>0)
					{
						title = title +
								" ";
					}
					title = title 
							+ item.uri;
					//@formatter:on
				}

				// A remote item gets a space and its uri appended after the title.
				nowPlaying = title;
			}
			else if (item.uri != null && item.uri.length() > 0)
			{

				// Without a title the uri alone is used; without either the result stays empty.
				nowPlaying = item.uri;
			}
		}

		// Non-empty text is wrapped in the listening_to string.
		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";

	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return ("Radio");
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return (getString(R.string.Radio188776_activity_title));
	}

	private static String getAnalyticsEvent()
	{
		// Lower-casing "Radio" gives "radio_event".
		return ("Radio".toLowerCase() + "_event");
	}

	private static boolean isStorageMounted()
	{
		// Ringtone setting needs mounted external storage.
		return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
	}

	private String getRingtoneTypeName(int ringtoneType)
	{
		int resId;

		switch (ringtoneType)
		{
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
				// Only the three RingtoneManager types have names; any other value throws.
				throw (new IllegalArgumentException("Invalid type: " + ringtoneType));
		}

		return (getString(resId));
	}

	private boolean hasPhoneHardware()
	{
		final TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		// A missing telephony manager is taken as having phone hardware; only PHONE_TYPE_NONE
		// counts as none.
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
			seekBar.setProgress(0);

		setCurrentTimeText("0:00");
	}

	private void updatePlayPauseButtons(final boolean isPlaying)
	{
		// The pause button shows only while playing this playlist; in every other case play shows.
		final boolean mine = (isPlaying && isPlayingThisPlaylist());

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
		{
			if (mine)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null)
		{
			if (mine)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void startTimeBlink()
	{
		if (blinker != null && timeCurrentView != null)
		{
			// Needs the time view; before it has been looked up the blink does not start.
			blinker.start();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void handleRingtoneRequest(final int requestCode, int trackIndex)
	{
		// Stored so that the permission result and the rationale dialog can finish the request.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// Writing the ringtone file needs external storage permission.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When the platform says a rationale is due, the user sees it first; the request code
			// is 1, 2 or 3, which onRequestPermissionsResult maps to the ringtone type.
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
								ActivityCompat.requestPermissions(
										Radio188776.this,
										new String[]
												{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestCode);
								break;

							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{

					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
				ActivityCompat.requestPermissions(this, new String[]
						{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
		}
		else
		{
			// With permission granted: 1 sets the ringtone, 2 the notification sound and 3 the
			// alarm sound; other codes do nothing.
			switch (requestCode)
			{
				case 1:
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			// The request is finished, so the pending values are cleared.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private void setRingtone(final int selected, final int ringtoneType)
	{
		// Checks run in order: storage, playlist, valid index, not a live stream, and phone
		// hardware for the ringtone type; each failure shows its own toast.
		if (isStorageMounted())
		{
			if (playlist != null)
			{
				// An invalid index gives null and the could-not-get-item toast.
				final AudioItem selectedItem = (playlist.isValidIndex(selected)
						? playlist.getItem(selected)
						: null);

				if (selectedItem != null)
				{
					if (!selectedItem.type.isLiveStream())
					{
						// Notification and alarm sounds are allowed without phone hardware; only
						// the ringtone type needs it.
						if (hasPhoneHardware() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
						{
							// The service gets the item, its asset folder and the ringtone type,
							// and reports back through the RINGTONE_SET or ERROR broadcasts.
							final Intent intent = new Intent(Radio188776.this, SetRingtoneService.class);

							intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", selectedItem);
							intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
						else
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
									.show();
					}
					else
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	private void saveListState()
	{
		if (layoutManager != null)
		{
			// No fully visible row gives NO_POSITION, which is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;

			// Activity-level preferences, separate from the shuffle and repeat file.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					//@formatter:off
					editor.putInt("listIndex", listIndex);
					// Playback state and current index are saved only when a playlist exists.
					if (playlist != null)
					{
						editor.putString(
								"playerState",
								playlist.playbackState.name());
						
						editor.putInt(
								"currentTrack",
								playlist.getCurrentIndex());
					}
					editor.commit();
					//@formatter:on
				}
			}
		}
	}

	private void restoreListScroll()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null)
		{
			// Defaults to the top row when nothing was saved.
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	private void refreshPlaylistView()
	{
		// Returns early only if the list view does not exist.
		if (recyclerView == null)
			return;

		// The first call creates the adapter with this activity as click and context-menu
		// listener; later calls swap in the new playlist.
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio188776));
		else
		{
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Scroll position saved by saveListState is restored after each refresh.
		restoreListScroll();

		// Auto-play here follows the same rules as the connection callback, so whichever sees both
		// playlist and service first plays and clears the flags.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isCurrent = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
					playTrack(autoPlayTrack);

				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				boolean isCurrent = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
					playTrack(0);

				autoPlayPending = false;
			}
		}
	}

	/** Ends a finished fetch, as showTrackInfo does; the track info pieces call it. */
	void resetTrackInfoDialogData()
	{
		infoTask = null;
		pendingInfoItem = null;
	}

	/**
	 * The step the track info pieces take once the fields are filled: new info is shown from the
	 * top, as showTrackInfo does. Nothing is copied to a clipboard.
	 */
	void copyTrackInfoToClipboard()
	{
		trackInfoScrollY = 0;
	}

	void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
	{
		// The dialog work is posted to the handler, so it runs on the UI thread even when the
		// callback comes from a task.
		final Runnable showInfoTask = new Runnable()
		{

			@Override
			public void run()
			{
				removeDialog(DIALOG_WAITING_TRACK_INFO);

				describeTrack(item, streamInfo);

				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
				// Null info or the unknown instance, compared by reference, records the uri so
				// later requests skip the fetch.
				if (streamInfo == null || streamInfo == StreamInfo.unknown())
					lastBadHtml = item.uri;
			}
		};

		// The fetch state is cleared at once, before the posted dialog work runs.
		infoTask = null;
		pendingInfoItem = null;

		if (handler != null)
			handler.post(showInfoTask);
	}

	private void syncPlaylist(Playlist newPlaylist)
	{
		// Copies the service's current position and playback state into the new playlist and hands
		// it to the service.
		if (audioService != null && newPlaylist != null)
		{
			Playlist newOldPlaylist = audioService.getPlaylist();

			if (newOldPlaylist != null)
			{
				// Runs before the comparison below.
				Playlist.prepare();

				// Both callers assign the field before calling, so the comparison here is against
				// newPlaylist itself.
				if (!newOldPlaylist.isEqualTo(playlist))
				{
					// A service list that does not match the new one keeps its own position and is
					// left alone.
					if (!newOldPlaylist.matches(newPlaylist))
						return;

					int currentIndex = newOldPlaylist.getCurrentIndex();

					// If the service list's index is -1 or points at another item than the one
					// playing, the playing item is looked up in the new list, first by item and
					// then by uri.
					if (currentIndex == -1 || !AudioItem.areSame(newOldPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null)
						{
							// Example: the playing item is row 4 of the old list and row 6 of the
							// new one, so currentIndex becomes 6.
							currentIndex = newPlaylist.indexOf(currentItem);

							if (currentIndex == -1)
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							currentIndex = -1;
					}

					// An index not valid in the new list leaves its current index unchanged.
					if (newPlaylist.isValidIndex(currentIndex))
						newPlaylist.setCurrentIndex(currentIndex);
				}

				// The playback state is copied whenever the service has a playlist.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// The service gets the new playlist even when it had none.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = AudioManager.STREAM_MUSIC;
		}
	}

	private void describeTrack(final AudioItem item, final StreamInfo streamInfo)
	{
		// Known stream info adds the song title and status lines; otherwise only the item's title
		// and description are shown.
		if (streamInfo != null && streamInfo != StreamInfo.unknown())
		{
			// Lines are joined with the system line separator.
			String lineDivider = System.getProperty("line.separator");
			String nowPlaying = streamInfo.getSongTitle();
			String title = item.title;

			// getSongTitle must not return null here; an empty song title leaves the item title
			// alone.
			if (nowPlaying.length() > 0)
				title += lineDivider + lineDivider + streamInfo.getSongTitle();

			this.trackInfoTitle = title;
			this.trackInfoAlbum = "";
			this.trackInfoArtist = "";
			this.trackInfoYear = "";
			// Online or offline status, listener counts, peak, maximum and bitrate go on separate
			// lines in the shoutcast section.
			this.trackInfoShoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineDivider + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + lineDivider + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineDivider + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineDivider + getString(R.string.metadata_bitrate, streamInfo.bitrate);
			this.trackInfoDescription = item.description;
		}
		else
		{
			// Artist, album, year and shoutcast are set to "", so prepareForDialog hides those
			// sections.
			this.trackInfoTitle = item.title;
			this.trackInfoAlbum = "";
			this.trackInfoArtist = "";
			this.trackInfoYear = "";
			this.trackInfoShoutcast = "";
			this.trackInfoDescription = item.description;
		}
	}

	//endregion

	//region Private

	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{

		/**
		 * Must be assigned before execute, since doInBackground reads every field through it.
		 */
		Radio188776 radio;

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean changed = false;
			// Compares each cache record of the playlist with the files on disk and with the
			// service state, and reports whether any record changed.
			if ((radio.playlist != null) && (radio.audioCacheService != null))
			{
				// Read once for the whole pass.
				boolean isDownloadAllowed = NetworkState.isDownloadAllowed();

				if (radio.audioService != null)
				{
					boolean isCurrent = radio.playlist.matches(radio.audioService.getPlaylist());
					// When the service plays another list, the empty item is used in place of its
					// current item.
					AudioItem currentItem = (isCurrent ? radio.audioService.getCurrentItem() : AudioItem.empty());
					final int playlistSize = radio.playlist.size();

					for (int i = 0; i < playlistSize; i++)
					{
						if (isCancelled())
							break;

						final AudioItem item = radio.playlist.getItem(i);

						if (item == null)
							continue;

						final String uri = item.uri;
						final boolean isCurrentItem = item.isSameAs(currentItem);

						// Only tracked uris have cache records to check.
						if (radio.audioCacheService.isTracked(uri))
						{
							final CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);

							// A record marked cached whose file is gone loses the cached flag.
							if (cacheItem.cached)
							{
								//@formatter:off
								boolean fileExists = ((radio.audioCacheService != null 
										&& cacheItem.fileName != null 
										&& cacheItem.fileName.length() > 0 
										&& new File(radio.audioCacheService.getCachedPath(cacheItem.fileName)).exists()));
								//@formatter:on

								if (!fileExists)
								{
									// Example: a file deleted outside the app turns the cached
									// flag off on the next sync.
									radio.audioCacheService.setItemFlag(uri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								//@formatter:off
								boolean fileExists = ((radio.audioCacheService != null 
										&& cacheItem.fileName != null 
										&& cacheItem.fileName.length() > 0 
										&& new File(radio.audioCacheService.getCachedPath(cacheItem.fileName)).exists()));
								//@formatter:on

								if (fileExists)
								{
									// A downloaded record with its file gets the cached flag;
									// without the file it goes back to NONE.
									radio.audioCacheService.setItemFlag(uri, true);
								}
								else
								{
									// Both outcomes count as a change.
									radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}

								changed = true;
							}

							CacheItem.CacheState state = cacheItem.state;

							// Queued downloads start only when downloads are allowed and the item
							// is downloadable and not live.
							if (isDownloadAllowed && (state == CacheItem.CacheState.QUEUED))
							{
								//@formatter:off
								if ((item.isDownloadable())
										&& (!item.type.isLiveStream()))
								//@formatter:on
								{
									radio.audioCacheService.downloadDefault(item.uri);
								}
							}
							else if (((state == CacheItem.CacheState.PLAYING)
									|| (state == CacheItem.CacheState.STREAMING)) && (!isCurrent || !isCurrentItem))
							{
								// A record still marked playing or streaming but not the service's
								// current item is set to STOPPED.
								radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// The current item of this playlist gets STREAMING, PLAYING or PAUSED from
						// the service; other states leave it unchanged.
						if (isCurrent && (isCurrentItem))
						{
							if (radio.audioService.isPlaying())
							{
								if (radio.audioService.isStreaming())
								{
									radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
								}
								else
								{
									radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
								}

								changed = true;
							}
							else if (radio.audioService.isPaused())
							{
								radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a service only the file checks run; records with nothing to fix are
					// skipped with continue and do not count as changes.
					final int playlistSize = radio.playlist.size();

					for (int i = 0; i < playlistSize; i++)
					{
						if (isCancelled())
							break;

						final AudioItem item = radio.playlist.getItem(i);

						if (item == null)
							continue;

						final String uri = item.uri;

						if (radio.audioCacheService.isTracked(uri))
						{
							final CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
							boolean fileExists = false;

							// A cached record whose file exists needs nothing and is skipped.
							if (cacheItem.cached)
							{
								//@formatter:off
								fileExists = ((radio.audioCacheService != null 
										&& cacheItem.fileName != null 
										&& cacheItem.fileName.length() > 0 
										&& new File(radio.audioCacheService.getCachedPath(cacheItem.fileName)).exists()));
								//@formatter:on

								if (fileExists)
									continue;

								radio.audioCacheService.setItemFlag(uri, false);
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								//@formatter:off
								fileExists = ((radio.audioCacheService != null 
										&& cacheItem.fileName != null 
										&& cacheItem.fileName.length() > 0 
										&& new File(radio.audioCacheService.getCachedPath(cacheItem.fileName)).exists()));
								//@formatter:on

								if (fileExists)
									radio.audioCacheService.setItemFlag(uri, true);
								else
									radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
							}
							else
								continue;

							// Reached only after a record was changed.
							changed = true;
						}
					}
				}
			}

			// The boolean is boxed into the Object result for onPostExecute.
			return (changed);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// Runs on the UI thread, so the adapter can be refreshed here.
			Boolean changed = (Boolean) result;

			// A cancelled task does not touch the list.
			if (!isCancelled())
			{
				// Rows are redrawn only when a record changed.
				if (changed && radio.recyclerView != null)
				{
					RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

	//endregion

	//region Constants

	private static final int REQUEST_CODE_SETTINGS = 50;
	/**
	 * Dialog ids for showDialog: 2 is the info dialog and 3 the waiting dialog;
	 * REQUEST_CODE_SETTINGS is 50, apart from the permission codes 1 to 3.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_WAITING_TRACK_INFO = 3;

	//endregion

	//region Statics and Parent Navigation

	private static boolean enabled = true;
	/**
	 * One static checker shared by all instances of this activity.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	@Override
	protected boolean isParentReachable()
	{

		// Reachability is decided by the checker for this activity with the "material" argument.
		return parentChecker.isReachable(this, "material");

	}

	@Override
	public String[] getParentClassNamesArray()
	{

		// Parent class names come from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);

	}

	//endregion

}
