/*
 * Runs a radio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView, and
 * hands playback to a bound AudioService, while a bound AudioCacheService tracks downloaded and
 * playing files. onStart binds both services and registers local-broadcast receivers, and onStop
 * undoes all of it. Service state therefore arrives through the ServiceConnection callbacks or the
 * STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR broadcasts, which drive the
 * title, time, seek bar and play/pause views. Loading, expanding and saving the playlist go to
 * Radio77690_PlaylistManager through startService, and its result broadcasts replace the playlist
 * field and resync the service's copy. Most UI updates run only while
 * playlist.matches(audioService.getPlaylist()), and context-menu actions add track-info dialogs,
 * downloads, sharing and ringtone setting behind write-settings and storage-permission steps.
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

public class Radio77690 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;
	/**
	 * One ParentChecker shared by every instance of this activity; isParentReachable asks it with
	 * the key "material".
	 */
	private static MivorioActivity.ParentChecker compat = new MivorioActivity.ParentChecker();
    /**
     * -1 means not yet set; onCreate fills it from AppUtils.getAppNameResId, and both share paths
     * pass it to AppUtils.getAppName to build the fallback "listening to" text.
     */
    int themeColor = -1;
	/**
	 * Holds the last swatch color other than -1 from onToolbarSwatchReady, which also paints it
	 * onto the music_controls bar.
	 */
	private int toolbarColor;

	/**
	 * The activity's playlist. onServiceConnected replaces it with the service's own instance when
	 * the two match, and the LOADED and EXPANDED broadcasts replace it with the manager's current
	 * playlist, so code must not keep an older reference.
	 */
	private Playlist playlist;
	private CacheSession cacheLoader;

	/**
	 * Last text given to setTrackTitle. It is saved in instance state, and the Stopped and
	 * now-playing handlers compare it with the no_track string to decide whether to blank the
	 * title.
	 */
	private String statusText;
	/**
	 * Request code of the sound action waiting on a permission step: 1 ringtone, 2 notification
	 * sound, 3 alarm, -1 none. It and pendingTrackIndex outlive the trip to system settings or the
	 * permission dialog, and every outcome resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Refreshed from PodcastPreferences.getPlayerType on each onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;

	/**
	 * Taken from the binder's serviceRef in onServiceConnected. onServiceDisconnected leaves it
	 * set, and onDestroy clears it.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Reused by showToast, so a new message replaces the text of the toast being shown instead of
	 * queuing another one.
	 */
	private Toast toast = null;
	/**
	 * Starting tint for the transport controls until applyThemeColor replaces it from the toolbar
	 * theme or the swatch color.
	 */
	private int defaultColor = 0xDFFFFFFF;
	private int toolbarTint = 0xDFFFFFFF;
	/**
	 * serviceBound is set only once the connection arrives. bindRequested is set as soon as
	 * bindService is called, so onStop unbinds even while the connection is still pending.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * cacheBindRequested stores bindService's return value, so a bind that was refused is tried
	 * again on the next onStart.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	/**
	 * These flags decide which entries onCreateContextMenu adds and whether onContextItemSelected
	 * acts on them.
	 */
	private boolean allowRingtone = false;
	private boolean allowNotificationSound = false;
	private boolean allowAlarmSound = false;
	private boolean allowShare = true;
	private boolean showShareAction = true;
	/**
	 * Flipped on each blinker tick so the elapsed-time text alternates between visible and
	 * invisible while playback is paused.
	 */
	private boolean blinkState = false;
	/**
	 * Created on the thread that constructs the activity, which is the main thread, so runnables
	 * posted from background callbacks can touch views and dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * URI of the live stream whose last info lookup produced no metadata. isNewStreamUri uses it
	 * to skip another lookup of the same stream, and it is saved across recreation under
	 * "LastBad7Html". It is volatile because task callbacks may run off the main thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" extra on a fresh start, or -1. Whichever of
	 * onServiceConnected or refreshList first runs with both a playlist and a service consumes it
	 * and resets it to -1, whether or not it plays.
	 */
	private int autoPlayTrack = -1;

    /**
     * Root view of the track info dialog (id 2), inflated in onCreateDialog; setupTrackView fills
     * it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Item whose info lookup is in progress or about to start for dialog 3. It is saved as
     * "GettingTrackInfo" so that a recreated activity reopens the lookup.
     */
    AudioItem pendingItem;
    /**
     * Running info lookup. It is cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and cleared when results are shown.
     */
    TrackInfoTask infoTask;
    /**
     * These fields hold the text for the info dialog. applyTrackInfo sets them, setupTrackView
     * shows them, and they round-trip through instance state so the dialog can be rebuilt after
     * rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's scroll view. It is reset to 0 each time new info
     * is shown.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    /**
     * True when showRefreshAction ran before the options menu existed; onCreateOptionsMenu then
     * expands the refresh item itself.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist can
     * be expanded.
     */
    private boolean needRefreshAction;
	/**
	 * Whether the track arrays describe an expandable playlist. This selects the manager-driven
	 * load path in onCreate and the saves in onStop and onRestart.
	 */
	private boolean playlistExpandable;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
	/**
	 * Set on a fresh start that did not come from a notification. It asks for track 0 to start
	 * once playlist and service are both ready, unless autoPlayTrack names another track.
	 */
	private boolean autoPlayPending;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private SeekBar progressBar;

	/**
	 * Background reconciliation of cache records. onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheSyncTask;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the current options menu, or null when the menu has none. The show and hide
     * refresh helpers expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Set in onCreate before onStart registers any receiver. All broadcasts here are app-local.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Connection to AudioService. It reconciles the two playlists when the service first connects
	 * and then performs any auto-play requested at launch.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder exposes the service through serviceRef; the cast assumes the AudioService
			// binder type.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			updateNowPlaying();

			// If the service is already paused on this playlist, start blinking the time text, as
			// the Paused broadcast would.
			if(audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if(blinkTimer != null) {
					blinkTimer.start();
				}
			}

			// Do we have an active playlist?
			if(playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, takes this activity's playlist with
				// auto-play off, so connecting starts nothing by itself.
				if(servicePlaylist == null || servicePlaylist.size() == 0) {
					// No active playlist - initialize it
					audioService.setPlaylist(playlist);
					audioService.playerType = AudioManager.STREAM_MUSIC;
					audioService.setAutoPlay(false);
				}
				else {
					// When the lists match, the activity adopts the service's instance so the
					// current index and state are shared, and it points the adapter at that
					// instance.
					if(playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = AudioManager.STREAM_MUSIC;
						audioService.setAutoPlay(false);
						PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
						if(pa != null) {
							pa.setPlaylist(servicePlaylist);
						}
					}
				}

				// Auto-play is allowed only when it cannot disturb the user. Stopped gives true;
				// paused on another playlist gives true; paused on this playlist gives false,
				// which keeps the paused position; playing gives false.
				boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
				// An explicit track from the intent takes priority over the default track 0. Both
				// requests are cleared even when mayPlay is false, so they never fire later.
				if(autoPlayTrack >= 0) {
					if(mayPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if(autoPlayPending) {
					if(mayPlay) {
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

	/**
	 * Connection to AudioCacheService. Once bound, it switches the service to "audio_cache.dat"
	 * and then loads "Radio77690_cache.dat" if that file exists, in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.switchCurrentFile("audio_cache.dat");
			audioCacheService.loadFileIfAvailable("Radio77690_cache.dat");
		}

		@Override public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheLoader = null;
		}
	};

	/**
	 * Toggles the elapsed-time view on each tick. Paused states start it, and Playing, Preparing,
	 * Stopped and onStop stop it and leave the view visible.
	 */
	private Blinker blinkTimer = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null ) {
				currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Moves the seek bar and time text from audioService.getPosition and posts itself again after
	 * 1000 ms only while the service reports playing, so the chain ends by itself on pause or
	 * stop. A position of -1 shows "0:00".
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if(audioService != null) {
				if (progressBar != null) {
					int theSeekPosition = audioService.getPosition();
					if (theSeekPosition != -1) {
						progressBar.setProgress(theSeekPosition);
						setTimeText(TimeFormatter.format(theSeekPosition));
					} else {
						progressBar.setProgress(theSeekPosition);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					int theSeekPosition = audioService.getPosition();
					if (theSeekPosition != -1) {
						setTimeText(TimeFormatter.format(theSeekPosition));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

    /**
     * Receives AudioService broadcasts. Each one is ignored unless this activity's playlist is the
     * one the service is playing, so another screen's playback never changes these views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistActive()) {
                return;
            }

            if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
                int playerType = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold the name of an AudioService.PlaybackState constant,
                // because valueOf converts it directly.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Playing:
                        // Playing: refresh the title and time, show the pause button, stop the
                        // blinker and leave the time visible.
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused: show the play button and blink the time text.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        // Stopped: the seek bar is looked up again because onStop nulls the field.
                        // The title is blanked unless it already shows no_track.
                        if (progressBar == null) progressBar = (SeekBar)findViewById(R.id.seekbar);
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        // Preparing: show the service's now-playing text and reset the time while
                        // the stream connects.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so each row's play indicator follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position extra defaults to 0 when it is missing. Without a seek bar,
                // only the time text moves.
                if (progressBar != null) {
                    int theSeekPosition = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(theSeekPosition);
                    setTimeText(TimeFormatter.format(theSeekPosition));
                }
                else {
                    int theSeekPosition = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(theSeekPosition));
                }
            }
            else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track. A non-empty text is blanked while the
                // service is stopped and the title is something other than no_track; for example,
                // the stopped service sending "Station X" over a title of "" leaves the title
                // empty.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
                // Errors replace the title text; a broadcast without a message changes nothing.
                String errorMessage = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles results from Radio77690_PlaylistManager: it adopts loaded or expanded playlists,
     * rebuilds the list after a failed load, and collapses the refresh action when expansion ends
     * or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("net.mivorio.dev278432.app406510.Radio77690.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it asks whether the service
				// had no list or held the old playlist; only then is the service given the new
				// one.
				boolean resetServicePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				// The modes are read before the swap so the user's repeat and shuffle choices
				// carry over onto the freshly loaded list.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist newPlaylist = Radio77690_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Update service playlist
					syncServicePlaylist(playlist);

					// Only the LOADED path saves the playlist back through the manager after
					// showing it.
					refreshList();
					savePlaylist();

					if(resetServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = AudioManager.STREAM_MUSIC;
					}

					updateNowPlaying();

					// The blinker is restarted here because the new playlist may now match a
					// paused service.
					if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}
			else if("net.mivorio.dev278432.app406510.Radio77690.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Create new playlist
				refreshPlaylist();
			}
			else if("net.mivorio.dev278432.app406510.Radio77690.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption as for LOADED, without saving or updating the now-playing views.
				// The refresh action is collapsed even when the manager has no current playlist.
				boolean resetServicePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist newPlaylist = Radio77690_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Update service playlist
					syncServicePlaylist(playlist);

					refreshList();

					if(resetServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = AudioManager.STREAM_MUSIC;
					}

				}
				hideRefreshAction();
			}
			else if("net.mivorio.dev278432.app406510.Radio77690.PlaylistManager.broadcast.ERROR".equals(action)) {
				// STATUS carries a PlaylistStatus name. Only ERROR_EXPANDING has a visible effect:
				// it stops the refresh spinner.
				String status = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
				if(status != null) {

					PlaylistStatus ps = PlaylistStatus.valueOf(status);
					switch(ps) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(!"net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev278432.app406510.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	private static String getAnalyticsEventName() {
		// Lower-cases "Radio" and appends "_event", giving "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

    private boolean hasTelephony() {
		// A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE returns
		// false, which hides the ringtone menu entry and blocks setting a ringtone.
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager == null) {
			return true;
		}

		return (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

    private static boolean isExternalStorageMounted() {
        // True only in the MEDIA_MOUNTED state; read-only and other states count as unavailable.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

	@Override
 	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio77690_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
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
		// Delegates to the shared ParentChecker with the key "material".
		return compat.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    @Override
    protected void onToolbarSwatchReady(int color, int darkColor) {
		// A color of -1 means no swatch, which leaves the transport bar's color unchanged.
		// darkColor is still passed on, and applyThemeColor treats -1 there as a request to use
		// the toolbar theme's text color.
		if(color != -1) {
			toolbarColor = color;
			LinearLayout transport = (LinearLayout)findViewById(R.id.music_controls);
			if(transport != null) {
				transport.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(darkColor);
    }

	@Override
    protected boolean getHandleCustomWindowColor() {
		return false;
	}

    @Override
    public void onStart() {
        super.onStart();

		// The player type is read fresh on each start.
		streamMode = PodcastPreferences.getPlayerType(this);

        Intent intent;
        // bindRequested blocks a second bindService while the first is still pending. onStop
        // resets both flags.
        if(!serviceBound && !bindRequested) {
			bindRequested = true;
            // The PLAYER_TYPE extra is the same value this class writes to audioService.playerType
            // everywhere; keep them in step.
            intent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The return value of bindService is kept, so a refused bind leaves the flag false and is
        // retried, and onStop unbinds only a bind that was accepted.
        if(!cacheBindRequested) {
            cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, Radio77690.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // A receiver is registered only while its field is null. onStop unregisters and nulls each
        // one, so every start registers exactly one set.
        if(audioServiceReceiver == null) {
        	// Register for state change events
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
			intentFilter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
			intentFilter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if(setRingtoneReceiver == null) {
			// Register for ringtone events
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if(playlistManagerReceiver == null) {
			// Register for playlist manager events
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev278432.app406510.Radio77690.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("net.mivorio.dev278432.app406510.Radio77690.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("net.mivorio.dev278432.app406510.Radio77690.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("net.mivorio.dev278432.app406510.Radio77690.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("net.mivorio.dev278432.app406510.Radio77690.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Shows any state the service already had before the activity started.
		updateNowPlaying();
    }

    @Override
    public void onPause() {
        super.onPause();
		// Stores the list scroll position and the playlist's state and index before the activity
		// can be killed.
		savePlaybackState();
		retainingInstance = false;
    }

    @Override
    public void onBackPressed() {
		super.onBackPressed();
    }

    @Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

    @Override
    public void onStop() {
        super.onStop();

        // Saves only an expandable playlist, and only while the manager is neither saving nor
        // expanding, so a running manager operation is not overwritten.
        if(playlistExpandable && !Radio77690_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Stops the blinker and pending progress ticks and leaves the time text visible, so a
		// restart does not find it hidden.
		if(blinkTimer != null) {
			blinkTimer.stop();
		}
		if(currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
			currentTimeView.removeCallbacks(progressRunnable);
		}
		// Unbinds when the bind was only requested, because bindService with BIND_AUTO_CREATE
		// registers the connection before it connects. Both flags are reset so the next onStart
		// binds again.
		if(serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
		// The cached service reference is dropped along with the binding, so the context-menu
		// actions fall back to startService intents until it reconnects.
		if(cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBindRequested = false;
			cacheBound = false;
			audioCacheService = null;
		}

        if(audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

		if(setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if(playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// These view references are cleared so they are looked up again after a restart.
		// updateNowPlaying also treats a null trackTitleView as a signal to rewrite the title.
		trackTitleView = null;
		progressBar = null;
		hideRefreshAction();
    }

    @Override
    public void onDestroy() {
		// Cancels the info lookup so its callback does not act on a destroyed activity.
		if(infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
        super.onDestroy();
    }

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// Must run before onStart, which registers receivers through this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio77690_activity_title);

		// Replaces the stub with the radio_controls layout; if inflation gives no view, the stub
		// is hidden.
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if(musicControls != null) {
			musicControls.setLayoutResource(R.layout.radio_controls);
			// View.NO_ID leaves the inflated root with the id it has in the radio_controls
			// layout.
			musicControls.setInflatedId(View.NO_ID);
			View inflated = musicControls.inflate();
			if(inflated == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

        // The transport buttons send their clicks to onClick in this activity.
        if(playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null) playButton.setOnClickListener(this);
        if(pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null) pauseButton.setOnClickListener(this);
        if(stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
        if(stopButton != null) stopButton.setOnClickListener(this);

        boolean showTrackInfoDialog = false;

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set only while still -1.
        if(themeColor == -1) {
			themeColor = AppUtils.getAppNameResId(this);
		}

        // Restores the track info dialog state and refresh flags. A saved pendingItem means a
        // lookup was running, which makes the playlist load below ask for fresh data.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingItem != null) showTrackInfoDialog = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
		Intent intent = getIntent();
		if(intent != null) {
			if(savedInstanceState == null) {
				// autoPlayTrack is read only on a fresh start, so rotation does not replay a
				// track. autoPlayPending is true only on a fresh start that did not come from a
				// notification; for example, opening from the notification shade leaves both
				// auto-play paths idle.
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			}
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = (savedInstanceState == null && !fromNotification);

		// When the manager is idle, an expandable playlist is loaded from
		// "Radio77690_playlist.json" with a maximum age of one day (86,400,000 ms), or 0 while a
		// track info dialog is showing or pending. Otherwise the playlist is built right here from
		// the resource arrays and shown.
		if(!Radio77690_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio77690_track_types, R.array.Radio77690_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 60 * 60 * 24 * 1000;   // One day in milliseconds
                if (showingTrackInfo || showTrackInfoDialog) {
                    maxAge = 0; // Get latest
                }
                startPlaylistLoad(maxAge);
            }
            else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.folder = "Radio77690/radio_playlist_21";
                Playlist.PlaylistExpander trackExpander = playlistExpander.addTracks(this, R.array.Radio77690_track_files, R.array.Radio77690_track_titles, R.array.Radio77690_track_descriptions, R.array.Radio77690_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getPlaylistMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.id = getClass().getName();
                playlist = trackExpander.build();
                refreshList();
            }
		}
		else {
			// The manager is busy, and its broadcast will supply the playlist; only a fresh start
			// needs the expandable flag recomputed, and an expansion in progress keeps the refresh
			// spinner visible.
			if(savedInstanceState == null) {
                // Just restarting app
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio77690_track_types, R.array.Radio77690_track_files);
				needRefreshAction = playlistExpandable;
			}
			if(Radio77690_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// The hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		// The same ad load runs again from onDelayedAdLoad.
		AdManager.loadContentAd(this, contentAdLayout);

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if(display != null) {
			lastRotation = display.getRotation();
		}

		// -1 makes applyThemeColor take its colors from the toolbar theme.
		applyThemeColor(-1);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        // pendingItem is saved only when present; onCreate treats its presence as a lookup that
        // must be redone.
        if(pendingItem != null) {
            savedState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedState.putString("LastBad7Html", lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view, and only while the dialog shows;
        // otherwise the previous field value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist reacts to the manager's persisted status: EXPANDED leads to
        // a new expansion, and SAVED leads to a reload with a one-day maximum age.
        if(playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio77690_PlaylistManager.readStatus(this);
            if(playlistStatus == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            }
            else if(playlistStatus == PlaylistStatus.SAVED) {
                long maxAge = 60 * 60 * 24 * 1000; // One day in milliseconds
                startPlaylistLoad(maxAge);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Fills the track info dialog's view from the trackInfo fields (the pieces' preparing step);
     * onPrepareDialog does it for dialog 2.
     */
    void setupTrackView() {
            // Each section (artist, album, year, shoutcast, description) shows its heading,
            // divider and text only when the field is non-empty; otherwise all three are GONE, so
            // no empty labels appear.
            if (showingTrackInfo && trackInfoView != null) {
                TextView t = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (t != null) {
                    // An empty or missing title falls back to the track_has_no_title string.
                    String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                    t.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if(artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if(artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if(artistLine != null) artistLine.setVisibility(View.GONE);
                    if(artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if(albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if(albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if(albumLine != null) albumLine.setVisibility(View.GONE);
                    if(albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if(yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if(yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if(yearLine != null) yearLine.setVisibility(View.GONE);
                    if(yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if(shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if(shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if(shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if(shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if(descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if(descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted because the new description has not been laid
                            // out yet, and scrolling now would be limited to the old content
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if(descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if(descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
    }

    /**
     * Dialog 2 is refilled from the trackInfo fields each time it shows. Dialog 3 starts the
     * lookup for pendingItem, and its result later replaces dialog 3 with dialog 2 through
     * showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            // Track info dialog
            setupTrackView();
        }
        else if(id == 3) {
            // Getting track info dialog
			final AudioItem item = pendingItem;
			if (item != null) {
				// A live stream reads stream metadata only when its URI differs from lastBadHtml;
				// the last failed stream goes straight to showTrackInfo with unknown info instead
				// of waiting again.
				if (item.type.isLiveStream()) {
					if (isNewStreamUri(item.uri)) {
						pendingItem = item;
						// Read stream metadata from the live stream
						StreamInfoTask st = new StreamInfoTask(new StreamInfoTask.ResultListener() {
							@Override
							public void onStreamInfo(StreamInfo info) {
								showTrackInfo(item, info);
							}
						});
						infoTask = st;
						st.execute(item.uri);
						return;
					}
					showTrackInfo(item, StreamInfo.unknown());
					return;
				}
				pendingItem = item;
				final TrackInfoCallback callback = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(TrackInfo info) {
						new Radio77690TrackInfoCallback(Radio77690.this, item).onTrackInfo(info);
					}
				};
				// Items stored as assets are read from an asset descriptor, and all others are
				// fetched remotely; both report through the same callback.
				boolean isAsset = item.isAsset();
				if (isAsset) {
					// Extract metadata from asset
					AssetInfoTask at = new AssetInfoTask(callback);
					infoTask = at;
					try {
						String assetFolder = playlist != null ? playlist.folder : "Radio77690/radio_playlist_21";
						// The asset path joins the playlist folder and the item URI with "/", for
						// example "Radio77690/radio_playlist_21" and "a.mp3" giving
						// "Radio77690/radio_playlist_21/a.mp3". An empty folder leaves the URI
						// alone.
						String assetPath = (assetFolder != null && !"".equals(assetFolder)) ? assetFolder + "/" + item.uri : item.uri;
						at.execute(getAssets().openFd(assetPath));
					} catch (IOException e) {
						// If the asset cannot be opened, the lookup is dropped and the dialog
						// still moves on with unknown info. The post defers this until
						// onPrepareDialog has returned.
						e.printStackTrace();
						infoTask = null;
                        pendingItem = null;
                        if(handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, StreamInfo.unknown());
                                }
                            });
                        }
					}
				} else {
					// Extract metadata from remote content
					RemoteInfoTask rt = new RemoteInfoTask(callback);
					infoTask = rt;
					rt.execute(item.uri);
				}
			} else {
                // With nothing to look up, dialog 3 is removed on the next main-loop pass instead
                // of from inside its own prepare callback.
                if(handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
			}
		}
    }

	/**
	 * Dialog 2 shows track info from trackInfoView, and both its OK button and cancel clear
	 * showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel ends the running
	 * lookup.
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
        switch(id) {
			case 2:
                // Track info dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Dismissed
                        showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                // Getting track info dialog
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling while no lookup is running leaves the dialog to be dismissed
                        // normally, without removeDialog.
                        if(infoTask != null) {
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share entry is forced into the action bar with its icon when enabled, and removed
		// otherwise.
		if(showShareAction) {
			MenuItem action = menu.findItem(R.id.share);
			if (action != null) {
				action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (action != null) {
				action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				action.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			// Disabled
			menu.removeItem(R.id.share);
		}

        // The refresh item stays only when needed. If a refresh started before this menu existed,
        // startProgressWhenReady expands it now.
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady) showRefreshAction();
        }
        else {
            // There isn't a refresh item, so we need to remove it from the menu
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// result is ORed with super at the end, so super.onOptionsItemSelected runs only for items
		// left false, which includes both shuffle entries.
		boolean result = true;
		int itemId = item.getItemId();
		switch(itemId) {
            case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
			case R.id.refresh: {
				// The scroll position is saved first, because expansion replaces the list and
				// refreshList restores the saved position.
				savePlaybackState();
				refreshPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio77690");
				break;
			}
			case R.id.repeat_mode_all: {
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				else {
					result = false;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				else {
					result = false;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				else {
					result = false;
				}
				break;
			}
			// The shared text prefers the service's now-playing text plus the URI of a remote
			// current item. Without a service track, it uses the playlist's current item; with
			// neither, it falls back to "listening to" plus the app name.
			case R.id.share: {
				// Share the stream information
				String text = "";

				// Check audio service
				if(audioService != null && audioService.hasTrack()) {
					String track = audioService.getNowPlayingText();
					if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, track);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if(audioItem != null && audioItem.isRemote()) {
						if(text.length() > 0) {
							text += " ";
						}
						text += audioItem.uri;
					}
				}
				else {
					if(playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem audioItem = playlist.getCurrentItem();
						text = getNowPlayingText(audioItem);
					}
				}

				if (text.length() == 0) {
					String appName = AppUtils.getAppName(this, themeColor);
					text = getString(R.string.listening_to, appName);
				}

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				sendIntent.setType("text/plain");
				startActivity(sendIntent);
				break;
			}
			case R.id.shuffle_mode_off: {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;
			}
			case R.id.stop: {
				if(audioService != null) {
					// Stopping goes through startService with the service's stop action, so the
					// service handles it as a command instead of a direct call.
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;
			}
			default:
				result = false;
				break;
		}
		result = result || super.onOptionsItemSelected(item);
		return result;
	}

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; other positions go to playTrack, which reads the item
        // from the adapter.
        if(position < 0) return;

		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio77690");
    }

	/**
	 * Each entry's item id carries the track position and its group id names the action: 6 info, 1
	 * ringtone, 2 notification sound, 3 alarm, 4 share. onContextItemSelected reads both back.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, int position) {
		// Read playlist item
		if(playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item == null) {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			} else {
				contextMenu.setHeaderTitle(item.title);
				// The info entry is offered only when the item exists; a null item gets a generic
				// header and no info entry.
				contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}

			if (allowRingtone && hasTelephony()) {
				contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (allowNotificationSound) {
				contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (allowAlarmSound) {
				contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (allowShare) {
				contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

    @Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result;
		int id = item.getItemId();
		// The item id is the track index; -1 and any unknown group go to super. The handled cases
		// fall through to result = true.
		if(id != -1) {
			switch(item.getGroupId()) {
                case 6:
                    // Track info
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if(audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
				case 3:
					// Alarm sound
					if(allowAlarmSound) {
						// A sound needs two grants in order: system write-settings first
						// (requestWriteSettings, returning through onActivityResult), then storage
						// (ensureStoragePermission).
						if(canWriteSettings()) {
							ensureStoragePermission(3, id);
						}
						else {
							requestWriteSettings(3, id);
						}
					}
					break;
				case 2:
					// Notification sound
					if(allowNotificationSound) {
						if(canWriteSettings()) {
							ensureStoragePermission(2, id);
						}
						else {
							requestWriteSettings(2, id);
						}
					}
					break;
				case 1:
					// Ringtone
					if(allowRingtone) {
						if(canWriteSettings()) {
							ensureStoragePermission(1, id);
						}
						else {
							requestWriteSettings(1, id);
						}
					}
					break;
				case 4:
					// Share
					if(allowShare) {
						// Shares the chosen track's "listening to" text; if the item has neither
						// title nor URI, the app name is used instead.
						Intent sendIntent = null;
						String text = "";

						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(id);
							if (audioItem != null) {
								text = getNowPlayingText(audioItem);
								if (text.length() == 0) {
									String appName = AppUtils.getAppName(this, themeColor);
									text = getString(R.string.listening_to, appName);
								}

								sendIntent = new Intent();
								sendIntent.setAction(Intent.ACTION_SEND);
								sendIntent.putExtra(Intent.EXTRA_TEXT, text);
								sendIntent.setType("text/plain");
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;
				case 11:
					// Download track and play when finished
					if(playlist != null) {
						AudioItem toDownload = playlist.getItem(id);
						if (toDownload != null && toDownload.isDownloadable() && !toDownload.type.isLiveStream()) {
							// rc keys the PLAY PendingIntent. PendingIntent matching ignores
							// extras such as TRACK_INDEX, so two such intents that differ only in
							// extras are told apart by their request codes alone.
							int rc = RequestCodes.next();
							Playlist downloadPlaylist = playlist;
							String caption = toDownload.title;
							Intent piService = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY", null, this, AudioService.class);
							piService.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", id);
							piService.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
							if (downloadPlaylist != null) {
								piService.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", downloadPlaylist.id);
							}
							piService.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX", Radio77690_PlaylistManager.getActionPrefix());
							if (caption != null && !caption.isEmpty()) {
								piService.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", caption);
							}
							// The PLAY intent carries a PendingIntent that reloads
							// "Radio77690_playlist.json", together with the playlist id and the
							// manager action prefix.
							Intent loadIntent = Radio77690_PlaylistManager.createLoadIntent(this, "Radio77690_playlist.json");
							piService.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent pi = PendingIntent.getService(this, rc, piService, 0);
							if (pi != null) {
								// A bound cache service downloads directly with the autoplay
								// PendingIntent; otherwise a DOWNLOAD command with the same data
								// starts the service.
								if(audioCacheService != null) {
									audioCacheService.downloadFile(toDownload.uri, false, true, pi);
								}
								else {
									Intent serviceIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", toDownload.uri);
									serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
									serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", pi);

									startService(serviceIntent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
								Analytics.logEvent("Radio", "Play", "Radio77690");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12: {
					// Download track in the background
					if(playlist != null) {
						AudioItem toDownload = playlist.getItem(id);
						// Live streams and items that are not downloadable are skipped. The bound
						// cache service is used when present, and a DOWNLOAD command without
						// autoplay otherwise.
						if (toDownload != null && toDownload.isDownloadable() && !toDownload.type.isLiveStream()) {
							if(audioCacheService != null) {
								audioCacheService.downloadDefault(toDownload.uri);
							}
							else {
								Intent serviceIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", toDownload.uri);
								serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);

								startService(serviceIntent);
							}
						}
					}
					break;
				}
				case 13:
					// Cancel download
					if(playlist != null && audioCacheService != null) {
						AudioItem toDownload = playlist.getItem(id);
						if (toDownload != null) {
							audioCacheService.cancelDownload(toDownload.uri);
						}
					}
					break;
				case 14:
				case 15: {
					// Play track
					playTrack(id);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio77690");
					break;
				}
				case 16: {
					// Pause track
					if (audioService != null && playlist != null && (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(id))) {
						audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case 17: {
					// Stop track
					if (audioService != null && playlist != null && (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(id))) {
						audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case 18: {
					// Reset progress
					boolean repaintList = false;
					// The current track of the active playlist is stopped before its saved
					// progress is zeroed. Any other row only has its progress zeroed, which needs
					// the cache service. The list is redrawn only when something changed.
					if (audioService != null && playlist != null) {
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
							audioService.playerType = AudioManager.STREAM_MUSIC;
                            audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if(audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUri(id), 0);
							}
							repaintList = true;
						}
						else if(audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(id), 0);
							repaintList = true;
						}

						if (repaintList) {
							RecyclerView.Adapter ptva = recyclerView.getAdapter();
							if (ptva != null) {
								ptva.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 19: {
					// Delete downloaded track
					if(playlist != null) {
						AudioItem toDelete = playlist.getItem(id);
						if (toDelete != null) {
							// Uses the bound cache service to delete the file, or a DELETE command
							// when the service is not bound.
							if(audioCacheService != null) {
								audioCacheService.deleteCachedFile(toDelete.uri);
							}
							else {
								Intent serviceIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", toDelete.uri);

								startService(serviceIntent);
							}
						}
					}
					break;
				}
				default:
					return super.onContextItemSelected(item);
			}
			result = true;
		}
		else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 comes from requestWriteSettings. If the grant was given and an action is
		// still pending, the storage step follows; otherwise the pending action is dropped.
		if(requestCode == 50) {
			// Returning from ACTION_MANAGE_WRITE_SETTINGS intent
			if(canWriteSettings()) {
				if(pendingRequestCode != -1 && pendingTrackIndex != -1 ) {
					ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 match the ones ensureStoragePermission passes. The pending fields
		// are cleared after every result, including codes handled by super.
		switch(requestCode) {
			case 1:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
	 * Records the action, then either asks for WRITE_EXTERNAL_STORAGE and returns, with the answer
	 * arriving in onRequestPermissionsResult, or sets the sound at once when storage access is
	 * already granted. Request codes 1, 2 and 3 map to ringtone, notification and alarm.
	 */
	private void ensureStoragePermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
			boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

			// When a rationale is due, a dialog explains it first, and only its positive button
			// makes the request, using the stored pendingRequestCode.
			if(shouldShowRationale) {
				String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Ask for permission
                                ActivityCompat.requestPermissions(Radio77690.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };

                showPermissionDialog(message, okListener, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
			}
			else {
				// Ask for permission
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
			return;
		}

		switch(requestCode) {
			case 1:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private boolean canWriteSettings() {
		boolean result = true;
		// Before Android M, no write-settings grant exists, so this returns true there.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

    @Override
    public void onClick(View view) {
        if(view == null) {
            return;
        }

		int id = view.getId();
        // Play hands this playlist to the service and starts it at the playlist's current index,
        // or 0 when there is no playlist.
        if(id == R.id.play) {
			if(audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = AudioManager.STREAM_MUSIC;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", currentIndex);
				intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio77690");
			}
        }
        else if(id == R.id.pause) {
			if(audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
			}
        }
        else if(id == R.id.stop) {
			if(audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
			}
        }
        else if(id == R.id.prev) {
			// While the service plays this list, previous and next go to it. Otherwise only the
			// local index moves, and the list is redrawn to show the new selection.
			if(isPlaylistActive()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
			}
			else {
				if(playlist != null) {
					playlist.previous();
					RecyclerView.Adapter rva = recyclerView.getAdapter();
					if(rva != null) {
						rva.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
        else if(id == R.id.next) {
			if(isPlaylistActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
			}
			else {
				if(playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter rva = recyclerView.getAdapter();
					if(rva != null) {
						rva.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if(id == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each.
			// A missing playlist counts as OFF.
			Playlist.RepeatMode currentMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

			switch(currentMode) {
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				default:
					break;
			}
		}
		else if(id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the mode getPlaylistMode
			// resolves.
			if(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)  {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
	}

	private void applyThemeColor(int defaultColor) {
		// -1 takes the text color of the toolbar theme; if that attribute does not resolve, the
		// previous defaultColor stays. The tint is the theme's accent color, falling back to
		// defaultColor.
		if(defaultColor == -1) {
			int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if(toolbarThemeId != 0) {
				Context toolbarThemeResource = ThemeUtils.getThemedContext(this, toolbarThemeId);
				int dc = ThemeUtils.getTextColor(toolbarThemeResource);
				this.defaultColor = dc;
			}
		} else {
			this.defaultColor = defaultColor;
		}

		toolbarTint = this.defaultColor;
		int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if(toolbarThemeId != 0) {
			Context toolbarThemeResource = ThemeUtils.getThemedContext(this, toolbarThemeId);
			toolbarTint = ThemeUtils.getAccentColor(toolbarThemeResource, this.defaultColor);
		}

		// Play, pause and stop icons are tinted with SRC_IN, so only their shapes take the color;
		// title and time text take it as text color.
		ImageView playView = (ImageView)findViewById(R.id.play);
		if(playView != null) {
			playView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if(pauseView != null) {
			pauseView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
		}
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if(titleView != null) {
            titleView.setTextColor(this.defaultColor);
        }
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if(timeView != null) {
            timeView.setTextColor(this.defaultColor);
        }
		ImageView stopView = (ImageView)findViewById(R.id.stop);
		if(stopView != null) {
			stopView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void showToast(String message) {
		if(message != null && message.length() > 0) {
			// The toast is created once and its text is replaced, so repeated taps update one
			// toast.
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		// Resolution order: the saved PLAYLIST_MODE preference, then the playlist's mode, then the
		// service's, then SEQUENTIAL. The stored string must name a ShuffleMode constant.
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPlayerPreferences();
		String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if(savedMode != null) {
			mode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if(mode == null) {
			if(playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if(audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		// Only the saved REPEAT_MODE preference is consulted, with OFF as the default.
		SharedPreferences prefs = getPlayerPreferences();
		String savedMode = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
		return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
	}

	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
		// The mode is written into both the activity's and the service's playlist objects, which
		// can differ, and then committed synchronously so a following getPlaylistMode reads it
		// back.
		Playlist servicePlaylist = null;

		if(playlist != null) {
			playlist.shuffleMode = mode;
		}

		if(audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}

		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}

		if(toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		// The service, the playlist and the preferences all receive the mode; the preference is
		// what getRepeatMode reads when a new playlist arrives.
		if(audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if(playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}

		if(toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void startPlaylistLoad(long maxAgeInMilliseconds) {
		// The manager loads "Radio77690_playlist.json" and answers with PLAYLIST_LOADED, or
		// PLAYLIST_NOT_LOADED, which leads to refreshPlaylist, when the file is missing or older
		// than the maximum age.
		Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio77690.PlaylistManager.action.LOAD", null, this, Radio77690_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio77690_playlist.json");
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
		startService(intent);
	}

	private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio77690.PlaylistManager.action.SAVE", null, this, Radio77690_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio77690_playlist.json");
		// The current playlist is published to the manager before the SAVE command starts, so the
		// command saves this instance.
		Radio77690_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void refreshPlaylist() {
        Intent intent = new Intent("net.mivorio.dev278432.app406510.Radio77690.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio77690_PlaylistManager.class);
		// Builds a playlist with folder, source, modes and id but adds no tracks here. The manager
		// expands it from the four resource arrays, saves it afterward, and reports
		// PLAYLIST_EXPANDED.
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.folder = "Radio77690/radio_playlist_21";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getPlaylistMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.id = getClass().getName();
		Playlist newCurrentPlaylist = playlistExpander.build();
		Radio77690_PlaylistManager.setCurrentPlaylist(newCurrentPlaylist);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77690_track_files);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77690_track_titles);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77690_track_descriptions);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77690_track_types);
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", "Radio77690_playlist.json");
        intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    private void refreshList() {
        if(recyclerView == null) return;

		// The adapter is created once with this activity as its click and context-menu listener;
		// later calls only swap its playlist.
		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio77690));
		}
		else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		// Scrolls to the position savePlaybackState stored.
		restoreScrollPosition();

		if(playlist != null && audioService != null) {
			if(autoPlayTrack >= 0) {
				boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
				// Auto-play runs only while the service is stopped, or while it is paused on
				// another playlist. In any other state the request is dropped, because the flags
				// below are cleared either way.
				if(audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
					int selectedTrack = autoPlayTrack;
					playTrack(selectedTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if(autoPlayPending) {
				boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * If the menu exists, the refresh item's action view is expanded now; otherwise the request is
	 * remembered for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
        boolean startProgress = true;
        if(refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgress = false;
        }
        startProgressWhenReady = startProgress;
    }

    private void hideRefreshAction() {
        if(refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

	private SharedPreferences getPlayerPreferences() {
		// Shared player preferences that hold the repeat and shuffle modes under a name separate
		// from this activity's own preferences.
		return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", Context.MODE_PRIVATE);
	}

	private void restoreScrollPosition() {
		// Uses this activity's own preferences file, where savePlaybackState writes "listIndex";
		// position 0 is the default.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if(prefs != null) {
			int scrollPosition = prefs.getInt("listIndex", 0);
			if(layoutManager != null) {
				layoutManager.scrollToPosition(scrollPosition);
			}
		}
	}

	private void savePlaybackState() {
		if(layoutManager != null) {
			// Stores the first fully visible row together with the playlist's playback state name
			// and current index.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION (no row fully visible) is stored as 0, so restoreScrollPosition always gets a
			// usable position.
			if(index == RecyclerView.NO_POSITION) index = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", index);
					if(playlist != null) {
						ed.putString("playerState", playlist.playbackState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        // Both buttons share one listener, which tells them apart by the which argument;
        // cancelling calls the separate cancel listener.
        alertBuilder.setMessage(message).setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener);
        AlertDialog alert = alertBuilder.create();
        alert.show();
    }

	/**
	 * Opens the system screen that lets this package write settings. The answer returns through
	 * onActivityResult with code 50, and the pending fields carry the action across.
	 */
	private void requestWriteSettings(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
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
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        showPermissionDialog(message, listener, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
	}

	private void setTrackTitle(String text) {
		// The text is stored before the view is looked up, so statusText keeps it even when the
		// view does not exist yet.
		statusText = text;
		if(trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
		if(trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setTimeText(String text) {
		if(currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
		if(currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only while playing on this activity's playlist. If the service
		// plays another list, the play button stays visible here.
		boolean currentPlaylist = playing && isPlaylistActive();

		if(playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null) {
			if(currentPlaylist) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null) {
			if(currentPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateNowPlaying() {
		// Runs only while the service plays this playlist. The title is rewritten only when
		// trackTitleView has been cleared by onStop or playTrack.
		if(audioService != null && isPlaylistActive()) {
			if(audioService.hasTrack()) {
				if(trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int seekPosition = audioService.getPosition();
				if (seekPosition != -1) {
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying() && currentTimeView != null) {
					// Pending ticks are removed before posting, so only one progress chain runs.
					currentTimeView.removeCallbacks(progressRunnable);
					currentTimeView.postDelayed(progressRunnable, 1000);
				}
			}
			else {
				setTimeText("0:00");
			}
			boolean isPlaying = audioService.isPlaying();
			updatePlayPauseButtons(isPlaying);
		}
	}

	private boolean isPlaylistActive() {
		// False whenever the service or the playlist is missing; otherwise matches decides.
		boolean result = false;
		if(audioService != null && playlist != null) {
			result = playlist.matches(audioService.getPlaylist());
		}
		return result;
	}

	// Hands the new playlist to the service, keeping the service's current track where possible
	private void syncServicePlaylist(Playlist servicePlaylist) {
		// When the service's list differs from the old playlist and does not match the new one,
		// this returns without touching the service. When they match, the new list's current index
		// is moved to the service's current item, found by item and then by URI. For example, a
		// service item at index 4 that sits at index 2 in the new list sets index 2.
		if (audioService != null && servicePlaylist != null) {
			Playlist activePlaylist = audioService.getPlaylist();
			if (activePlaylist != null) {
				Playlist.prepare();
				if (!activePlaylist.isEqualTo(playlist)) {
					if (!activePlaylist.matches(servicePlaylist)) {
						return;
					}
					int currentIndex = activePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(activePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						// Needs updating
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = servicePlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = servicePlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (servicePlaylist.isValidIndex(currentIndex)) {
						servicePlaylist.setCurrentIndex(currentIndex);
					}
				}
				// Copies the service's playback state so the new list's rows show the right
				// indicator.
				servicePlaylist.playbackState = audioService.getPlaybackState();
			}

			// Make sure the service playlist is up to date
			audioService.setPlaylist(servicePlaylist);
			audioService.playerType = AudioManager.STREAM_MUSIC;
		}
	}

	private void playTrack(int trackIndex) {
        // The index is set before the adapter lookup, and a missing adapter or service means
        // nothing plays.
        if(playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
		if(audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
			audioService.playerType = AudioManager.STREAM_MUSIC;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", trackIndex);
            startService(intent);
			// Clearing the view reference makes updateNowPlaying rewrite the title for the new
			// track.
			trackTitleView = null;
			// If not bound, the play intent is also used to bind, and onServiceConnected then
			// updates the views.
			if(!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateNowPlaying();
			}
		}
	}

	// Builds the "listening to" text from the item's title, details and, for now-playing items, its URI
	private String getNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					// Present details are joined with ", " inside parentheses: title "Song",
					// artist "A" and year "1999" give "Song (A, 1999)". Remote items then get " "
					// and their URI appended.
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else {
						details = details + year;
					}
					title = details + ")";
				}
				text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				// Without a title, the URI alone is used, or an empty string if there is none. The
				// result is wrapped in listening_to unless it is empty.
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return text.length() == 0 ? "" : getString(R.string.listening_to, text);
	}

	// True unless the stream URI is the one that last failed
	private boolean isNewStreamUri(String uri) {
		// A null URI counts as not new.
		return uri != null && !uri.equals(lastBadHtml);
	}

	private boolean isCachedFileAvailable(String path) {
		// The path is resolved through the cache service's getCachedPath, so this is false
		// whenever the cache service is unbound or the path is empty.
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCachedPath(path)).exists();
	}

	/** Ends a finished lookup, as showTrackInfo does first (the pieces' clearing step). */
	void updateFavoriteIcon() {
		infoTask = null;
		pendingItem = null;
	}

	/** New trackInfo fields are shown from the top (the pieces' step after filling them). */
	void resetTrackViewCounts() {
		trackInfoScrollY = 0;
	}

	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		// The task and item are cleared at once, because this can run in a lookup callback. The
		// dialog swap is posted to the main thread.
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					applyTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// A live stream whose lookup returned nothing is remembered in lastBadHtml, so
					// the next info request for it skips the network.
					if(item.type.isLiveStream() && (info == null || info == StreamInfo.unknown()) && isNewStreamUri(item.uri)) {
						lastBadHtml = item.uri;
					}
				}
			});
		}
	}

	private void applyTrackInfo(AudioItem item, StreamInfo info) {
		String shoutcast;
		// With real stream info, the title becomes the item title, two line separators and the
		// song title, and the shoutcast block lists status, listeners, peak, maximum and bitrate
		// on separate lines. Otherwise only the item title is kept.
		if (info != null && info != StreamInfo.unknown()) {
			String newline = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
			shoutcast = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(newline)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(newline)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are always blanked, so setupTrackView hides those sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

    private String getRingtoneTypeName(int type) {
        int id;
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException.
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

	private void setRingtone(int trackIndex, final int type) {
		// Checks in order: mounted storage, a playlist, a valid index, not a live stream, and
		// telephony for the ringtone type. Each failure shows a toast, and only success starts
		// SetRingtoneService with the item, folder and type.
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if(playlist != null) {
			AudioItem selectedItem = null;

			if(playlist.isValidIndex(trackIndex)) {
				selectedItem = playlist.getItem(trackIndex);
			}

			if(selectedItem != null) {
				if(selectedItem.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                } else {
                    if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", selectedItem);
					intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Reconciles the cache service's records for each playlist item with the files on disk and
	 * with the service's playback. owner must be set before execute, and the Boolean result says
	 * whether any record changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio77690 owner;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed = false;
			if(owner.playlist != null && owner.audioCacheService != null) {
				// With no connection reported, QUEUED items stay queued instead of starting
				// downloads.
				boolean mobileAvailable = NetworkState.isConnected();
				if (owner.audioService != null) {
					boolean sameList = owner.playlist.matches(owner.audioService.getPlaylist());
					// For a foreign playlist, AudioItem.empty stands in for the current item, so
					// no row counts as the current track.
					AudioItem currentItem = sameList ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int count = owner.playlist.size();
					for (int index = 0; index < count && !isCancelled(); ++index) {
						AudioItem item = owner.playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;
							boolean sameTrack = item.isSameAs(currentItem);
							if (owner.audioCacheService.isTracked(uri)) {
								// Check caching status
								CacheItem cacheProperties = owner.audioCacheService.getCacheItem(uri);
								// A pinned item keeps its pin only while the cached file exists;
								// otherwise the pin is removed.
								if (cacheProperties.cached) {
									if (!owner.isCachedFileAvailable(cacheProperties.fileName)) {
										owner.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheProperties.state == CacheItem.CacheState.DOWNLOADED) {
									if (owner.isCachedFileAvailable(cacheProperties.fileName)) {
										owner.audioCacheService.setItemFlag(uri, true);
									} else {
										owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// Queued items start downloading when connected. PLAYING or
								// STREAMING records on anything other than the current track
								// become STOPPED.
								CacheItem.CacheState status = cacheProperties.state;
								if (mobileAvailable && status == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										owner.audioCacheService.downloadDefault(item.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!sameList || !sameTrack)) {
									owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, and unchanged otherwise.
							if (sameList && sameTrack) {
								CacheItem.CacheState newStatus;
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										newStatus = CacheItem.CacheState.STREAMING;
									} else {
										newStatus = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!owner.audioService.isPaused()) {
										// Don't change status
										continue;
									}
									newStatus = CacheItem.CacheState.PAUSED;
								}
								owner.audioCacheService.setItemStatus(uri, newStatus);
								changed = true;
							}
						}
					}
				} else {
					// Without a playback service, only file existence is reconciled: pinned items
					// lose their pin when the file is gone, and DOWNLOADED items gain a pin or
					// drop to NONE.
					int count = owner.playlist.size();
					for(int index = 0; index < count && !isCancelled(); ++index) {
						AudioItem item = owner.playlist.getItem(index);
						if(item != null) {
							String uri = item.uri;
							if (owner.audioCacheService.isTracked(uri)) {
								// Check caching status
								CacheItem cacheProperties = owner.audioCacheService.getCacheItem(uri);
								if(cacheProperties.cached) {
									if(owner.isCachedFileAvailable(cacheProperties.fileName)) {
										continue;
									}
									owner.audioCacheService.setItemFlag(uri, false);
								}
								else {
									if(cacheProperties.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if(owner.isCachedFileAvailable(cacheProperties.fileName)) {
										owner.audioCacheService.setItemFlag(uri, true);
									}
									else {
										owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean theResult = (Boolean)result;
			// The list is redrawn only for a result that was not cancelled and changed something.
			if(!isCancelled() && theResult && owner.recyclerView != null) {
				RecyclerView.Adapter ptva = owner.recyclerView.getAdapter();
				if(ptva != null) {
					ptva.notifyDataSetChanged();
				}
			}
		}
	}
}
